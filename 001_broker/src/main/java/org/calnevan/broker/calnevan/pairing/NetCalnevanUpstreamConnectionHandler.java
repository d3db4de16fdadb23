/*
 * Handles upstream connections whose outbound channel is not fixed but bound per connection at run
 * time. A guest-entry connect message addressed to this handler registers a channel under a guest
 * entry id. The first time outboundChannel is asked about a connection whose id starts with that
 * entry id, the channel moves into a per-connection map and the guest entry is used up. Accepted
 * participants go straight to the logon-ack state, and suspend sends each connection a
 * logon-rejected message with its uid.
 */
package org.calnevan.broker.calnevan.pairing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanLogonAckState;
import org.calnevan.broker.local.CalnevanLocalGuestEntryConnectMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanLogonRejectedMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class NetCalnevanUpstreamConnectionHandler extends NetCalnevanConnectionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanUpstreamConnectionHandler.class);

    /**
     * Pending channels keyed by guest entry id, waiting to be claimed by a matching connection; a
     * claimed entry is removed, so each one binds at most one connection.
     */
    private Map<String, MessageChannel> guestEntryToChannels = Collections.synchronizedMap(new HashMap<>());

    /**
     * Channels already bound to a connection id; checked first on every outboundChannel call.
     */
    private Map<String, MessageChannel> connectionToChannels = Collections.synchronizedMap(new HashMap<>());

    public NetCalnevanUpstreamConnectionHandler(CalnevanDescriptorService descriptorService,
        CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService,
        NetCalnevanAcceptClientService acceptClientService, NetCalnevanInitiativePairingService initiativePairingService,
        CalnevanSurveillanceService surveillanceService, MessageChannel localSimpleChannel) {
        super(LOGGER, descriptorService, masterDataService, participantService, acceptClientService,
            initiativePairingService, surveillanceService, null, localSimpleChannel);
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // A guest-entry connect message meant for another handler instance is dropped here and
        // never reaches the base class; the check compares identity, not equals. A second message
        // with the same guest entry id replaces the pending channel.
        if (localMessage instanceof CalnevanLocalGuestEntryConnectMessage message) {
            if (message.connectionHandler() == this) {
                guestEntryToChannels.put(message.guestEntryId(), message.dynamicChannel());
            }
        } else {
            super.handleLocalSimpleMessage(localMessage);
        }
    }

    @Override
    public Optional<MessageChannel> outboundChannel(String connection) {
        MessageChannel messageChannel = connectionToChannels.get(connection);
        if (messageChannel != null) {
            return Optional.of(messageChannel);
        }
        // we try to search for a guest entry id
        Optional<Map.Entry<String, MessageChannel>> guestEntryOpt;
        // Streaming over the entry set of a synchronized map is not guarded by the wrapper, so the
        // lookup locks the map itself for the whole iteration.
        synchronized (guestEntryToChannels) {
            // Prefix match: guest entry "abc" matches connection "abc-1". If several keys are
            // prefixes of the id, HashMap iteration order decides which one is found first.
            guestEntryOpt = guestEntryToChannels
                .entrySet()
                .stream()
                .filter(entry -> connection.startsWith(entry.getKey()))
                .findFirst();
        }
        if (guestEntryOpt.isPresent()) {
            Map.Entry<String, MessageChannel> guestEntry = guestEntryOpt.get();
            MessageChannel channel = guestEntry.getValue();
            // Cached before removal: afterwards "abc-1" resolves from connectionToChannels, while
            // a later "abc-2" finds no entry and gets an empty result.
            connectionToChannels.put(connection, channel);
            guestEntryToChannels.remove(guestEntry.getKey());
            return Optional.of(channel);
        }

        // Empty when neither map matches, for example before the guest-entry connect message for
        // this connection has arrived.
        return Optional.empty();
    }

    @Override
    public void executeLogonStatePreSend(Logger logger, String connection) {
    }

    @Override
    public void executeResolveParticipantAcceptedInterimState(String connection,
        CalnevanDescriptorService descriptorService, CalnevanSurveillanceService surveillanceService) {
        // The service parameters are not used; only the connection's state changes.
        LOGGER.debug("we wait for logon of node as client - {}", connection.hashCode());
        changeState(connection, new NetCalnevanLogonAckState());
    }

    @Override
    public void sendSuspendToAllConnections() {
        connections.stream().peek(connection -> logger.debug("send logon rejected to all connections"))
            .forEach(connection -> {
                // The uid is resolved per connection at send time and converted to bytes for the
                // rejection.
                String participantUid = participantService.getUidOfConnectedParticipant(connection);
                byte[] uid = CalnevanByteUtils.asByteArray(participantUid);
                sendToRemoteStation(connection, new NetCalnevanLogonRejectedMessage(uid));
            });
    }
}
