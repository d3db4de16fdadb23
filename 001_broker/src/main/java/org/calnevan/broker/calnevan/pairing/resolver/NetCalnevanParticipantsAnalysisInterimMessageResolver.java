/*
 * Decides pairing for a connection in the participants-analysis interim state by asking
 * initiativePairingService whether this connection holds the only pairing-willing request. If it
 * does, a paired status is sent at once, the connection becomes trusted, a local pairing message
 * is sent, and the message is handled again under the accepted interim state. Otherwise, a new
 * pairing request with the configured timeout is sent back and the connection drops to the
 * unpaired state. Other states fall back to the base warnings.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import java.util.Optional;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanParticipantAcceptedInterimBag;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAcceptedInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusUnpairedState;
import org.calnevan.broker.local.CalnevanLocalPairingEffectedMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanPairingRequestMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanStatusPairedMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanParticipantsAnalysisInterimMessageResolver extends NetCalnevanStateResolverAbstract {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(NetCalnevanParticipantsAnalysisInterimMessageResolver.class);

    /**
     * Tells whether this connection's pairing request is the only pairing-willing one.
     */
    private final NetCalnevanInitiativePairingService initiativePairingService;

    private final CalnevanSurveillanceService surveillanceService;

    // @formatter:off
    public NetCalnevanParticipantsAnalysisInterimMessageResolver(CalnevanBag bag,
                                                              CalnevanDescriptorService descriptorService,
                                                              CalnevanMasterDataService masterDataService,
                                                              CalnevanParticipantService participantService,
                                                              NetCalnevanInitiativePairingService initiativePairingService,
                                                              CalnevanSurveillanceService surveillanceService
        ) {
        // @formatter:on
        super(bag, descriptorService, masterDataService, participantService);
        this.initiativePairingService = initiativePairingService;
        this.surveillanceService = surveillanceService;
    }

    @Override
    public void resolveParticipantsAnalysisInterimState(NetCalnevanConnectionHandler connectionHandler) {
        final String connection = bag.connection();
        final String senderUid = descriptorService.ownUid();
        // The remote UID is taken from the left of the incoming data and used as the addressee for
        // both possible replies.
        final byte[] remoteStationUid = CalnevanMessageUtils.leftUid(bag.message().data());

        // When other requests compete, this connection is not paired automatically but is answered
        // with its own pairing request.
        if (initiativePairingService.isThisTheOnlyPairingWillingRequest(connection)) {
            // we send the paired message
            connectionHandler.sendToRemoteStation(bag.connection(),
                                                  new NetCalnevanStatusPairedMessage(senderUid, remoteStationUid));
            // On this path the paired status is sent before trust is added, whereas the
            // ask-for-acceptance resolver adds trust first.
            participantService.addConnectedToTrustedParticipant(connection);
            connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingEffectedMessage(connection));
            final CalnevanBag newBag =
                    new NetCalnevanParticipantAcceptedInterimBag(bag.connection(),
                                                              bag.message(),
                                                              descriptorService,
                                                              masterDataService,
                                                              participantService,
                                                              surveillanceService);
            // Re-handles the same message under the accepted interim state, as the other pairing
            // paths in this package do.
            connectionHandler.repeatHandleWith(newBag, new NetCalnevanParticipantAcceptedInterimState());
        } else {
            LOGGER.info("there is more than one request for pairing with us - we ignore the requst of ID-hash {}",
                        connection);
            // The Optional is passed to the request message unchanged, including when it is empty.
            final Optional<Byte> timeoutOpt = masterDataService.getOptionalPairingWaitTimeoutSec();
            connectionHandler.sendToRemoteStation(bag.connection(),
                                                  new NetCalnevanPairingRequestMessage(senderUid,
                                                                                    remoteStationUid,
                                                                                    timeoutOpt));
            // No trust is added on this path, and the message is not handled again.
            connectionHandler.changeState(connection, new NetCalnevanStatusUnpairedState());
        }
    }
}
