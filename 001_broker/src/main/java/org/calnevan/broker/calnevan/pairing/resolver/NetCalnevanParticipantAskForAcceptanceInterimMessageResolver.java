/*
 * Evaluates the answer to the acceptance inquiry started for a pairing request, then finishes
 * either pairing or rejection for the connection. On acceptance, the connection becomes trusted, a
 * local pairing message is sent, a second pairing request and then a paired status go to the
 * remote station, and the message is handled again under the accepted interim state. On rejection,
 * trust is removed, the handler is marked as broken off, an unpaired status is sent, and the state
 * changes to unpaired without handling the message again. Only the ask-for-acceptance state is
 * handled here; other states use the base warnings.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import java.util.Optional;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanParticipantAcceptedInterimBag;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAcceptedInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusUnpairedState;
import org.calnevan.broker.local.CalnevanLocalPairingEffectedMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanPairingRequestMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanStatusPairedMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanStatusUnpairedMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanParticipantAskForAcceptanceInterimMessageResolver extends NetCalnevanStateResolverAbstract {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(NetCalnevanParticipantAskForAcceptanceInterimMessageResolver.class);

    /**
     * Source of the answer to the inquiry that the pairing-request resolver started through
     * acceptClientAsync.
     */
    private final NetCalnevanAcceptClientService acceptClientService;

    private final CalnevanSurveillanceService surveillanceService;

    // @formatter:off
    public NetCalnevanParticipantAskForAcceptanceInterimMessageResolver(CalnevanBag bag,
                                                                     CalnevanDescriptorService descriptorService,
                                                                     CalnevanMasterDataService masterDataService,
                                                                     CalnevanParticipantService participantService,
                                                                     NetCalnevanAcceptClientService acceptClientService,
                                                                     CalnevanSurveillanceService surveillanceService) {
        // @formatter:on
        super(bag, descriptorService, masterDataService, participantService);
        this.acceptClientService = acceptClientService;
        this.surveillanceService = surveillanceService;
    }

    @Override
    public void
       resolveParticipantAskForAcceptanceInterimState(NetCalnevanConnectionHandler connectionHandler) {
        // Fetched with this resolver's bag, in the same way that the pairing-request resolver
        // passed its bag to acceptClientAsync.
        final boolean acceptClientResponse = acceptClientService.getAcceptClientAsyncResponse(bag);
        final String connection = bag.connection();
        // Created if not yet known; used here only in the log lines.
        final CalnevanDescriptor2 candidate = participantService.getOrCreateConnectedParticipant(connection);
        final String senderUid = descriptorService.ownUid();
        // The remote station's UID, read from the left of the incoming data, is the addressee of
        // every reply below, while senderUid is our own.
        final byte[] remoteStationUid = CalnevanMessageUtils.leftUid(bag.message().data());

        if (acceptClientResponse) {
            LOGGER.info("now we trust candidate {} - add it to trusted participants.", candidate);
            participantService.addConnectedToTrustedParticipant(connection);
            connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingEffectedMessage(connection));
            // The configured timeout is passed on as an Optional, whereas the pairing-request
            // resolver reads a plain value.
            final Optional<Byte> timeoutOpt = masterDataService.getOptionalPairingWaitTimeoutSec();
            // we send a second pairing request
            connectionHandler.sendToRemoteStation(bag.connection(),
                                                  new NetCalnevanPairingRequestMessage(senderUid,
                                                                                    remoteStationUid,
                                                                                    timeoutOpt));
            // we now send the paired message
            connectionHandler.sendToRemoteStation(bag.connection(),
                                                  new NetCalnevanStatusPairedMessage(senderUid, remoteStationUid));
            // Both replies are sent before re-handling, so the remote station already has the
            // paired status when the accepted interim state runs.
            final CalnevanBag newBag =
                    new NetCalnevanParticipantAcceptedInterimBag(bag.connection(),
                                                              bag.message(),
                                                              descriptorService,
                                                              masterDataService,
                                                              participantService,
                                                              surveillanceService);
            connectionHandler.repeatHandleWith(newBag, new NetCalnevanParticipantAcceptedInterimState());
        } else {
            LOGGER.info("client rejected - we remove candidate {} from trusted participants.", candidate);
            // The candidate was fetched or created above, so the connection is known to the
            // participant service when its trust is removed.
            participantService.removeConnectedFromTrustedParticipant(connection);
            connectionHandler.setPairingBrokeOff();
            // we now send the unpaired message
            connectionHandler.sendToRemoteStation(bag.connection(),
                                                  new NetCalnevanStatusUnpairedMessage(senderUid, remoteStationUid));
            // Unlike acceptance, rejection only switches the state and does not handle the message
            // again.
            connectionHandler.changeState(bag.connection(), new NetCalnevanStatusUnpairedState());
        }
    }
}
