/*
 * Connection handler for the downstream hub side, built on the shared base handler. Before a logon
 * is sent, it posts local messages that enable surveillance and raw messages for the connection.
 * Once a participant is accepted, it is logged on unless another connection already holds
 * surveillance. In that case it is logged off, reported unavailable and returned to the paired
 * state. Suspending sends a logoff to each known connection.
 */
package org.calnevan.broker.calnevan.pairing;

import java.util.Optional;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusPairedState;
import org.calnevan.broker.local.CalnevanLocalNodeUnavailableMessage;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetAllowedMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceSetMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanLogoffMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.messaging.MessageChannel;

/**
 * Same as the avatar handler except that acceptance does not depend on a device being connected.
 */
public class NetCalnevanDownstreamHubConnectionHandler extends NetCalnevanConnectionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDownstreamHubConnectionHandler.class);

    private final MessageChannel outboundChannel;

    public NetCalnevanDownstreamHubConnectionHandler(CalnevanDescriptorService descriptorService,
        CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService,
        NetCalnevanAcceptClientService acceptClientService, NetCalnevanInitiativePairingService initiativePairingService,
        CalnevanSurveillanceService surveillanceService, AbstractConnectionFactory connectionFactory,
        MessageChannel outboundChannel, MessageChannel localSimpleChannel) {
        super(LOGGER, descriptorService, masterDataService, participantService, acceptClientService,
            initiativePairingService, surveillanceService, connectionFactory, localSimpleChannel);
        this.outboundChannel = outboundChannel;
    }

    @Override
    public Optional<MessageChannel> outboundChannel(String connection) {
        // Every connection uses the single outbound channel given at construction, whatever
        // connection ID is passed.
        return Optional.of(outboundChannel);
    }

    @Override
    public void executeLogonStatePreSend(Logger logger, String connection) {
        // The surveillance message is posted before the raw-message permission, and both come
        // before the logon itself.
        sendLocalSimpleMessage(logger, new CalnevanLocalSurveillanceSetMessage(connection));
        sendLocalSimpleMessage(logger, new CalnevanLocalRawMessageSetAllowedMessage(connection));
    }

    @Override
    public void executeResolveParticipantAcceptedInterimState(String connection,
        CalnevanDescriptorService descriptorService, CalnevanSurveillanceService surveillanceService) {
        // The only refusal reason here is surveillance already held by another connection.
        if (surveillanceService.hasOtherSurveillance(connection)) {
            LOGGER.warn("another participant is controlling - we do not allow participant for surveillance - {}",
                connection.hashCode());
            sendToRemoteStation(connection, new NetCalnevanLogoffMessage(descriptorService.ownUid()));
            sendLocalSimpleMessage(LOGGER, new CalnevanLocalNodeUnavailableMessage(connection,
                CalnevanLocalNodeUnavailableMessage.Unavailable.NOTIFY));
            // The refused connection stays paired; only its logon is withheld.
            changeState(connection, new NetCalnevanStatusPairedState());
        }
        else {
            // Sends the logon and changes the state through the base handler.
            sendLogonAndChangeState(connection);
        }
    }

    @Override
    public void sendSuspendToAllConnections() {
        // Each connection gets its own logoff carrying this node's UID, fetched again for every
        // connection.
        connections.stream().peek(connection -> logger.debug("send logoff to all connections")).forEach(connection -> {
            String senderUid = descriptorService.ownUid();
            sendToRemoteStation(connection, new NetCalnevanLogoffMessage(senderUid));
        });
    }

}
