/*
 * Handles broker connections in a server-node role, where a participant that passes acceptance
 * goes straight to waiting for its logon with no extra pairing step. It gives the inherited base
 * handler its services, a TCP connection factory and the local channel. It keeps one outbound
 * channel and returns it for every connection id. On suspend it walks the inherited connection
 * list and sends each peer a logon-rejected message carrying that peer's participant uid as bytes.
 */
package org.calnevan.broker.calnevan.pairing;

import java.util.Optional;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanLogonAckState;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanLogonRejectedMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.messaging.MessageChannel;

/**
 * No special pairing rules apply.
 */
public class NetCalnevanServerNodeConnectionHandler extends NetCalnevanConnectionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanServerNodeConnectionHandler.class);

    /**
     * One channel shared by all connections; outboundChannel ignores its argument and always wraps
     * this, so its result is never empty.
     */
    private final MessageChannel outboundChannel;

    public NetCalnevanServerNodeConnectionHandler(
        CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService,
        CalnevanParticipantService participantService, NetCalnevanAcceptClientService acceptClientService,
        NetCalnevanInitiativePairingService initiativePairingService, CalnevanSurveillanceService surveillanceService,
        AbstractConnectionFactory connectionFactory, MessageChannel outboundChannel, MessageChannel localSimpleChannel) {
        super(LOGGER, descriptorService, masterDataService, participantService, acceptClientService,
            initiativePairingService, surveillanceService, connectionFactory, localSimpleChannel);
        this.outboundChannel = outboundChannel;
    }

    @Override
    public Optional<MessageChannel> outboundChannel(String connection) {
        return Optional.of(outboundChannel);
    }

    /**
     * Empty: no step runs here before the logon state sends.
     */
    @Override
    public void executeLogonStatePreSend(Logger logger, String connection) {
    }

    /**
     * Does not use the descriptor and surveillance services it receives; it logs only the hash of
     * the connection id and moves that connection to the logon-ack state.
     */
    @Override
    public void executeResolveParticipantAcceptedInterimState(String connection,
        CalnevanDescriptorService descriptorService, CalnevanSurveillanceService surveillanceService) {
        LOGGER.debug("we wait for logon of node as client - {}", connection.hashCode());
        changeState(connection, new NetCalnevanLogonAckState());
    }

    @Override
    public void sendSuspendToAllConnections() {
        // The peek logs the same text once per connection, not once overall; with no connections
        // nothing is logged or sent.
        connections
            .stream()
            .peek(connection -> logger.debug("send logon rejected to all connections"))
            .forEach(connection -> {
                // The uid is looked up per connection at send time and turned into bytes by
                // CalnevanByteUtils before it goes into the rejection.
                String participantUid = participantService.getUidOfConnectedParticipant(connection);
                byte[] uid = CalnevanByteUtils.asByteArray(participantUid);
                sendToRemoteStation(connection, new NetCalnevanLogonRejectedMessage(uid));
            });
    }

}
