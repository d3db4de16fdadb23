/*
 * Handles the remote station rejecting a logon, with two outcomes depending on state. In the
 * status-unpaired state we withdraw our own logon with a logoff and return to the
 * participant-identified state. In the logon and broker states the link is torn down locally: raw
 * messages are forbidden, surveillance is removed, a logoff is sent if the host is connected, and
 * the connection falls back to status paired.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantIdentifiedState;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusPairedState;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetForbiddenMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceRemoveMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanLogoffMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanLogonRejectedMessageResolver extends NetCalnevanStateResolverAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanLogonRejectedMessageResolver.class);

    public NetCalnevanLogonRejectedMessageResolver(CalnevanBag bag, CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService) {
        super(bag, descriptorService, masterDataService, participantService);
    }

    /**
     * Here our own logon is withdrawn and the connection goes back to identification, not to the
     * paired state used by the other two states.
     */
    @Override
    public void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler) {
        String connection = bag.connection();

        // Looked up only to name the participant in the log line.
        CalnevanDescriptor2 candidate = participantService.getOrCreateConnectedParticipant(connection);
        LOGGER.info("logon rejected from untrusted participant {}", candidate);

        // discard our own logon
        connectionHandler.sendToRemoteStation(connection, new NetCalnevanLogoffMessage(descriptorService.ownUid()));

        // switch to identification mode
        connectionHandler.changeState(connection, new NetCalnevanParticipantIdentifiedState());
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        handleLogonRejected(connectionHandler);
    }

    @Override
    public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
        handleLogonRejected(connectionHandler);
    }

    /**
     * Shared by the logon and broker states. Both local messages are posted before the logoff and
     * the state change, so raw traffic and surveillance stop first.
     */
    private void handleLogonRejected(NetCalnevanConnectionHandler connectionHandler) {
        String connection = bag.connection();
        // forbid raw messages for this connection
        connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalRawMessageSetForbiddenMessage(connection));
        // remove surveillance
        connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalSurveillanceRemoveMessage(connection));

        // The participant lookup only feeds the log line. The logoff that follows uses the send
        // that only goes out when the host is connected, whereas the unpaired path uses the plain
        // send.
        CalnevanDescriptor2 candidate = participantService.getOrCreateConnectedParticipant(connection);
        LOGGER.info("logon rejected from trusted participant {}", candidate);

        // send logoff
        connectionHandler.sendToRemoteStationIfHostConnected(connection,
                new NetCalnevanLogoffMessage(descriptorService.ownUid()));

        // switch to paired state
        connectionHandler.changeState(connection, new NetCalnevanStatusPairedState());
    }
}
