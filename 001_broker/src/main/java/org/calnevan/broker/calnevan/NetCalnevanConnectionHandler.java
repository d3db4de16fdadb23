/*
 * Bridges one set of network connections and the local message bus: it keeps a registry of
 * connection ids and a per-connection protocol state, and it sends protocol messages back to the
 * remote stations. Inbound bags from the integration flow reach handleMessage, which looks up the
 * connection's state and lets that state handle the bag's resolver. Local bus messages reach
 * handleLocalSimpleMessage, which turns them into outbound sends and state changes. Both paths
 * share the connections set and the connectionStates map. After unpairing or closing a connection,
 * a check broadcasts "all broke off" once no connection is pending or paired.
 */
package org.calnevan.broker.calnevan;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanParticipantAskForAcceptanceInterimBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanParticipantsAnalysisInterimBag;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.state.NetCalnevanLogonState;
import org.calnevan.broker.calnevan.state.NetCalnevanPairingRequestedState;
import org.calnevan.broker.calnevan.state.NetCalnevanState;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusUnpairedState;
import org.calnevan.broker.local.CalnevanLocalConnectionUnregisteredMessage;
import org.calnevan.broker.local.CalnevanLocalNodeAvailableMessage;
import org.calnevan.broker.local.CalnevanLocalNodeUnavailableMessage;
import org.calnevan.broker.local.CalnevanLocalOfferLogonMessage;
import org.calnevan.broker.local.CalnevanLocalPairingAllBrokeOffMessage;
import org.calnevan.broker.local.CalnevanLocalPairingDeletionWantedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingSendRequestToRemoteStationMessage;
import org.calnevan.broker.local.CalnevanLocalPairingSendUnpairedToRemoteStationMessage;
import org.calnevan.broker.local.CalnevanLocalPairingWantedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingWantedRequestMessage;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetForbiddenMessage;
import org.calnevan.broker.local.CalnevanLocalRepeatHandleWithParticipantAskForAcceptanceInterimMessage;
import org.calnevan.broker.local.CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceRemoveMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanLogonMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanNodeAvailableMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanNodeUnavailableMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanPairingRequestMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanStatusUnpairedMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.local.CalnevanLocalHostConnectionMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.local.CalnevanLocalTcpConnectionCloseRequestMessage;
import org.calnevan.springbidib.local.CalnevanLocalTcpConnectionClosedMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;
import org.slf4j.Logger;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

/**
 * Subclasses supply the outbound channel per connection. The states get this instance passed into
 * their calls, so they can reach back into its public send and state-change methods.
 */
public abstract class NetCalnevanConnectionHandler implements MessageHandler, CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender { // NOSONAR

    protected final Logger logger;

    protected final CalnevanDescriptorService descriptorService;

    private final CalnevanMasterDataService masterDataService;

    protected final CalnevanParticipantService participantService;

    private final NetCalnevanAcceptClientService acceptClientService;

    private final CalnevanSurveillanceService surveillanceService;

    private final NetCalnevanInitiativePairingService initiativePairingService;

    /**
     * May be null. Registration logging and closeConnection fall back to a "<dynamic>" name or to
     * a log line, and getConnectionFactoryOpt wraps it in an Optional.
     */
    private final AbstractConnectionFactory connectionFactory;

    private final MessageChannel localSimpleChannel;

    /**
     * Ids of connections accepted by register. Nearly every send and local-message branch first
     * checks membership here, so ids that were never registered, or were unregistered, are
     * ignored.
     */
    protected final Set<String> connections = Collections.synchronizedSet(new HashSet<>());

    /**
     * Set only by a CalnevanLocalHostConnectionMessage. While it is empty,
     * sendToRemoteStationIfHostConnected drops messages and only logs them.
     */
    private Optional<String> hostConnectionOpt = Optional.empty();

    // read by streams, also of other threads and services: a concurrent map lets them run while states change
    private Map<String, NetCalnevanState> connectionStates = new ConcurrentHashMap<>();

    /**
     * The connection factory and the services are stored as given. Some of the services are later
     * handed to the interim bags built when handling is repeated.
     */
    public NetCalnevanConnectionHandler(final Logger logger, final CalnevanDescriptorService descriptorService,
            final CalnevanMasterDataService masterDataService, final CalnevanParticipantService participantService,
            final NetCalnevanAcceptClientService acceptClientService,
            final NetCalnevanInitiativePairingService initiativePairingService,
            final CalnevanSurveillanceService surveillanceService, final AbstractConnectionFactory connectionFactory,
            final MessageChannel localSimpleChannel) {
        this.logger = logger;
        this.connectionFactory = connectionFactory;
        this.localSimpleChannel = localSimpleChannel;
        this.descriptorService = descriptorService;
        this.masterDataService = masterDataService;
        this.participantService = participantService;
        this.acceptClientService = acceptClientService;
        this.initiativePairingService = initiativePairingService;
        this.surveillanceService = surveillanceService;
    }

    /**
     * An empty result makes both handleMessage and sendToRemoteStation log the problem and skip
     * sending, without throwing.
     */
    public abstract Optional<MessageChannel> outboundChannel(final String connection);

    public abstract void executeLogonStatePreSend(final Logger logger, final String connection);

    public abstract void executeResolveParticipantAcceptedInterimState(final String connection,
            final CalnevanDescriptorService descriptorService, final CalnevanSurveillanceService surveillanceService);

    public abstract void sendSuspendToAllConnections();

    @Override
    public void handleLocalSimpleMessage(final CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof final CalnevanLocalHostConnectionMessage message) {
            // An empty Optional in the message means the host connection has closed. It clears the
            // stored value, which blocks host-gated sends.
            hostConnectionOpt = message.connection();
            hostConnectionOpt.ifPresentOrElse(hostConnection -> logger.info("got host connection {}", hostConnection.hashCode()),
                    () -> logger.info("got host connection closed"));
            return;
        }
        if (localMessage instanceof final CalnevanLocalNodeAvailableMessage message) {
            sendNodeAvailable(message.connections(), message.criterion());
            return;
        }
        if (localMessage instanceof final CalnevanLocalNodeUnavailableMessage message) {
            final var connection = message.connection();
            // Node-unavailable news is only sent out when the reported connection belongs to this
            // handler's registry.
            if (isRegistered(connection)) {
                sendNodeUnavailable(connection, message.criterion());
            }
            return;
        }
        if (localMessage instanceof final CalnevanLocalPairingWantedRequestMessage message) {
            final var connection = message.connection();
            // a blank connection asks all connections of this handler
            if (connection.isBlank() ? !connectionStates.isEmpty()
                    : isRegistered(connection) && connectionStates.containsKey(connection)) {
                if (connection.isBlank()) {
                    sendLocalSimpleMessage(logger, localSimpleChannel,
                            new CalnevanLocalPairingWantedMessage(connectionStates));
                } else {
                    sendLocalSimpleMessage(logger, localSimpleChannel,
                            new CalnevanLocalPairingWantedMessage(Map.of(connection, connectionStates.get(connection))));
                }
            }
            return;
        }
        if (localMessage instanceof final CalnevanLocalOfferLogonMessage message) {
            final var connection = message.connection();
            if (isRegistered(connection)) {
                sendLogonAndChangeState(connection);
            }
            return;
        }
        // Not gated by registration: it scans every connection that has a state and matches them
        // by participant uid.
        if (localMessage instanceof final CalnevanLocalPairingDeletionWantedMessage message) {
            removeAndUnpairTrustedParticipants(message.participants());
            return;
        }
        if (localMessage instanceof final CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage message) {
            repeatHandleWithParticipantsAnalysisInterimState(message);
            return;
        }

        if (localMessage instanceof final CalnevanLocalRepeatHandleWithParticipantAskForAcceptanceInterimMessage message) {
            repeatHandleWithParticipantAskForAcceptanceInterimMessage(message);
            return;
        }
        if (localMessage instanceof final CalnevanLocalPairingSendUnpairedToRemoteStationMessage message) {
            final var connection = message.connection();
            if (isRegistered(connection)) {
                sendStatusUnpairedAndChangeState(connection);
            }
            return;
        }
        if (localMessage instanceof final CalnevanLocalPairingSendRequestToRemoteStationMessage message) {
            final var connection = message.connection();
            if (isRegistered(connection)) {
                sendPairingRequestAndChangeState(connection);
            }
            return;
        }
        if (localMessage instanceof final CalnevanLocalTcpConnectionClosedMessage message) {
            final var connection = message.connection();
            if (isRegistered(connection)) {
                handleClosedConnection(connection);
            }
            return;
        }
        if (localMessage instanceof final CalnevanLocalTcpConnectionCloseRequestMessage message) {
            final var connection = message.connection();
            if (isRegistered(connection)) {
                // The current state may be null here. closeConnection only uses it for the log
                // line.
                closeConnection("avatar lost its BiDiBus interface", connection, connectionStates.get(connection));
            }
            return;
        }
    }

    @Override
    public void handleMessage(final Message<?> message) throws MessagingException {
        final var payload = message.getPayload();

        if (payload instanceof final CalnevanBag bag) {
            String connection = bag.connection();
            if (logger.isDebugEnabled()) {
                logger.debug("received {}", CalnevanRemoteContentUtils.formatCalnevanMessage(bag.message(),
                        bag.messageType(), String.valueOf(connection.hashCode()), true));
            }

            // A connection only has a state after changeState has run for it. Until then, bags
            // arriving on a registered connection are dropped here.
            final var state = connectionStates.get(connection);

            if (state == null) {
                logger.error("got no state for connection - we ignore to send! - {}", connection.hashCode());
                return;
            }

            boolean result = bag.validate();

            if (result) {
                // handle the calnevan message
                final var response = bag.response();
                // Only a CalnevanStateResolver response can be handed to the state. Any other
                // response type is logged and discarded.
                if (response instanceof final CalnevanStateResolver stateResolver) {
                    var outboundChannelOpt = outboundChannel(connection);
                    outboundChannelOpt.ifPresentOrElse(outboundChannel -> {
                        bag.preAction(outboundChannel);
                        state.preSend(logger, connection, this);
                        state.handleMessage(stateResolver, this);
                        state.postSend(logger, connection, this);
                        bag.postAction(outboundChannel);
                    }, () -> logger.error("got no message channel for connection - we ignore to send! - {}",
                            connection.hashCode()));

                } else {
                    logger.error("######## response of wrong type {} - we ignore it!", response);
                }
            } else {
                logger.warn("######## message invalid - {}", connection.hashCode());
                state.handleInvalidBag(bag, connection, this);
            }

        } else {
            logger.error(
                    "check your Integration Flow! We received wrong object of type '{}' on NetCalnevanConnectionHandler.",
                    payload == null ? "null" : payload.getClass().getCanonicalName());
        }
    }

    /**
     * Only adds the id to the registry. It does not create a state, so inbound bags stay ignored
     * until changeState is called for this connection.
     */
    public void register(final String connection) {
        final var factoryName =
                (connectionFactory != null) ? connectionFactory.getClass().getSimpleName() : "<dynamic>";
        logger.info("factory {} registers new connection {}", factoryName, connection.hashCode());
        connections.add(connection);
    }

    /**
     * After removal it announces the unregistration on the local bus, so other components can drop
     * data tied to this id.
     */
    private void unregister(final String connection) {
        final var factoryName =
                (connectionFactory != null) ? connectionFactory.getClass().getSimpleName() : "<dynamic>";
        logger.info("factory {} unregisters connection {}", factoryName, connection.hashCode());
        connections.remove(connection);
        sendLocalSimpleMessage(logger, new CalnevanLocalConnectionUnregisteredMessage(connection));
    }

    private boolean isRegistered(final String connection) {
        return connections.contains(connection);
    }

    public Optional<AbstractConnectionFactory> getConnectionFactoryOpt() {
        return Optional.ofNullable(connectionFactory);
    }

    /**
     * Does nothing but log a warning when the connection has no known partner uid. Otherwise it
     * switches to the unpaired state before sending, so any reply is handled by the new state. It
     * then forbids raw messages and removes surveillance for the connection.
     */
    private void sendStatusUnpairedAndChangeState(final String connection) {
        final String senderUid = descriptorService.ownUid();
        final String partnerUid = participantService.getUidOfConnectedParticipant(connection);
        if (StringUtils.isNotEmpty(partnerUid)) {
            logger.debug("unpair - {}", connection.hashCode());
            changeState(connection, new NetCalnevanStatusUnpairedState());
            sendToRemoteStation(connection,
                    new NetCalnevanStatusUnpairedMessage(senderUid, CalnevanByteUtils.parseHex(partnerUid)));

            // forbid raw messages for this connection
            sendLocalSimpleMessage(logger, new CalnevanLocalRawMessageSetForbiddenMessage(connection));

            // reset surveillance
            sendLocalSimpleMessage(logger, new CalnevanLocalSurveillanceRemoveMessage(connection));
        } else {
            logger.warn("could not find a participant - {}", connection.hashCode());
        }
    }

    /**
     * Silently does nothing for unregistered connections, and also when the outgoing message
     * yields no protocol content. The "ip_connectionId" header is the Spring Integration TCP
     * connection-id header, which lets the outbound adapter deliver to this specific connection.
     */
    public void sendToRemoteStation(final String connection, final CalnevanMessageOut message) {
        if (isRegistered(connection)) {
            message.calnevanMessage().ifPresent(calnevanMessage -> {
                final var connectionHash = connection.hashCode();
                if (logger.isDebugEnabled()) {
                    logger.debug("send {}", CalnevanRemoteContentUtils.formatCalnevanMessage(calnevanMessage,
                            message.messageType(), String.valueOf(connectionHash), false));
                }

                try {
                    var outboundChannelOpt = outboundChannel(connection);
                    outboundChannelOpt.ifPresentOrElse(
                            outboundChannel -> outboundChannel.send(MessageBuilder.withPayload(message)
                                    .setHeader("ip_connectionId", connection).build()),
                            () -> logger.warn("got no message channel for connection - we ignore to send! - {}",
                                    connectionHash));

                } catch (Exception e) {
                    logger.error("caught exception {} sending message {} with connection {}", e.getLocalizedMessage(),
                            message, connectionHash);
                    throw e;
                }
            });
        }
    }

    public void sendToRemoteStationIfHostConnected(final String connection, final CalnevanMessageOut message) {
        hostConnectionOpt.ifPresentOrElse(hostConnection -> sendToRemoteStation(connection, message),
                () -> logger.info("host connection is closed, we can not send {}", message.messageType()));
    }

    /**
     * The state is set to logon before the logon message goes out. A reply processed by
     * handleMessage therefore finds the new state.
     */
    protected void sendLogonAndChangeState(final String connection) {
        logger.debug("no other claim for control - we allow participant for surveillance - {}", connection.hashCode());

        // send logon message
        changeState(connection, new NetCalnevanLogonState());
        sendToRemoteStation(connection, new NetCalnevanLogonMessage(descriptorService.ownUid()));
    }

    /**
     * Sends nothing without a partner uid. The optional pairing wait timeout from master data is
     * passed straight into the request, so an empty Optional leaves it out.
     */
    private void sendPairingRequestAndChangeState(final String connection) {
        final String partnerUid = participantService.getUidOfConnectedParticipant(connection);
        if (StringUtils.isNotEmpty(partnerUid)) {
            logger.debug("request pairing - {}", connection.hashCode());
            final String senderUid = descriptorService.ownUid();

            final Optional<Byte> timeoutOpt = masterDataService.getOptionalPairingWaitTimeoutSec();
            changeState(connection, new NetCalnevanPairingRequestedState());
            sendToRemoteStation(connection,
                    new NetCalnevanPairingRequestMessage(senderUid, CalnevanByteUtils.parseHex(partnerUid), timeoutOpt));
        } else {
            logger.warn("could not find a participant - {}", connection.hashCode());
        }
    }

    /**
     * Builds a fresh participants-analysis interim bag from the old bag's connection and raw
     * message, then re-runs handling in the state carried by the local message.
     */
    private void repeatHandleWithParticipantsAnalysisInterimState(
            final CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage message) {
        final var bag = message.bag();

        final var repeatBag = new NetCalnevanParticipantsAnalysisInterimBag(bag.connection(), bag.message(),
                descriptorService, masterDataService, participantService, initiativePairingService, surveillanceService);
        repeatHandleWith(repeatBag, message.state());
    }

    /**
     * Same as the analysis variant, but the interim bag gets the accept-client service instead of
     * the initiative-pairing service.
     */
    private void repeatHandleWithParticipantAskForAcceptanceInterimMessage(
            final CalnevanLocalRepeatHandleWithParticipantAskForAcceptanceInterimMessage message) {
        final var bag = message.bag();

        final var repeatBag = new NetCalnevanParticipantAskForAcceptanceInterimBag(bag.connection(), bag.message(),
                descriptorService, masterDataService, participantService, acceptClientService, surveillanceService);

        repeatHandleWith(repeatBag, message.state());
    }

    /**
     * Unlike handleMessage, it does not validate the bag or call its pre/post actions. It switches
     * the connection to newState and drives that state's preSend, handleMessage and postSend
     * directly. Unregistered connections are skipped quietly. A missing state means
     * handleClosedConnection already removed it, so nothing is changed.
     */
    public void repeatHandleWith(final CalnevanBag bag, final NetCalnevanState newState) {
        final var connection = bag.connection();

        if (!isRegistered(connection)) {
            return;
        }

        final var actualState = connectionStates.get(connection);

        if (actualState == null) {
            logger.warn(
                    "could not change from state <null> to {} because of possible closed connection. We ignore it. - {}",
                    newState, connection.hashCode());
            return;
        }

        // Re-entering the same state is only warned about and then carried out anyway. A state
        // that keeps requesting a repeat into itself would loop.
        if (actualState.isEqualState(newState)) {
            logger.warn("repeat with same state could cause a dead loop!");
        }
        changeState(connection, newState);

        final var response = bag.response();
        if (response instanceof final CalnevanStateResolver stateResolver) {
            newState.preSend(logger, connection, this);
            newState.handleMessage(stateResolver, this);
            newState.postSend(logger, connection, this);
        } else {
            logger.error("######## response of wrong type {}. We ignore it. - {}", response, connection.hashCode());
        }
    }

    public void sendLocalSimpleMessage(final Logger logger, final CalnevanLocalSimpleMessage localMessage) {
        sendLocalSimpleMessage(logger, localSimpleChannel, localMessage);
    }

    /**
     * Replaces any earlier state for the id and does not check registration. This is how a
     * connection first gains a state.
     */
    public void changeState(final String connection, final NetCalnevanState newState) {
        final var actualState = connectionStates.get(connection);
        logger.debug("change state from {} to {} - {}", actualState == null ? "<null>" : actualState.getClass().getSimpleName(),
                newState.getClass().getSimpleName(), connection.hashCode());
        connectionStates.put(connection, newState);
    }

    /**
     * Only runs the paired-participant check. It broadcasts "all broke off" if no connection is
     * pending or paired.
     */
    public void setPairingBrokeOff() {
        actOnAbsentOfAnyPairedParticipant();
    }

    /**
     * Example: participants [uid A], with c1 connected to A and c2 to B. Only c1 is sent
     * "unpaired" and moved to the unpaired state. The trusted entries are removed afterwards, and
     * the final check then sees the updated states. The concurrent map tolerates the state writes
     * made while its key set is being streamed.
     */
    private void removeAndUnpairTrustedParticipants(final List<CalnevanDescriptor2> participants) {
        connectionStates.keySet().stream()
                .filter(connection -> participants.stream().map(p -> p.uid()).anyMatch(
                        uid -> uid.equals(participantService.getUidOfConnectedParticipant(connection))))
                .forEach(connection -> sendStatusUnpairedAndChangeState(connection));

        participantService.removeTrustedParticipants(participants);
        actOnAbsentOfAnyPairedParticipant();
    }

    /**
     * The state is removed before the paired-participant check. Otherwise the closed connection
     * could still count as pending or paired and keep the "all broke off" broadcast from being
     * sent.
     */
    private void handleClosedConnection(final String connection) {
        participantService.removeConnectedParticipant(connection);
        connectionStates.remove(connection);
        unregister(connection);
        actOnAbsentOfAnyPairedParticipant();
    }

    /**
     * With no factory, the socket is not closed here. The registry, state and participant cleanup
     * still run, so the connection is treated as closed either way.
     */
    public void closeConnection(final String title, final String connection, final NetCalnevanState state) {
        if (connectionFactory != null) {
            logger.debug("{} - we close connection with state {} - {}", title, state, connection.hashCode());
            connectionFactory.closeConnection(connection);
        } else {
            logger.debug("there is no factory to close");
        }
        handleClosedConnection(connection);
    }

    /**
     * Only the SKIP criterion is handled: every connection whose state is at least paired is
     * notified, except those listed. The parallel stream means sends may run concurrently and in
     * any order. Example: c1 and c2 paired, c3 unpaired, list [c1], so only c2 is notified.
     */
    private void sendNodeAvailable(final List<String> connectionsNotToNotify,
            final CalnevanLocalNodeAvailableMessage.Available criterion) {
        switch (criterion) {
        case SKIP:
            connectionStates.entrySet().parallelStream() //
                    .filter(entry -> entry.getValue().isAtLeastPaired()) //
                    .map(entry -> entry.getKey()) //
                    .filter(connection -> !connectionsNotToNotify.contains(connection)) //
                    .forEach(connection -> sendNodeAvailable(connection));
            break;
        default:
            logger.error("criterion '{}' for 'Node Available' message not implemented!", criterion);
            break;
        }
    }

    private void sendNodeAvailable(final String connection) {
        logger.debug("node available - {}", connection.hashCode());
        sendToRemoteStation(connection, new NetCalnevanNodeAvailableMessage());
    }

    private void sendNodeUnavailable(final String connection,
            final CalnevanLocalNodeUnavailableMessage.Unavailable criterion) {
        // Without a surveillant connection, no node-unavailable message is sent for either
        // criterion.
        final Optional<String> surveillantOpt = surveillanceService.getConnectionWithSurveillant();
        if (surveillantOpt.isEmpty()) {
            logger.debug("no surveillant found - {}", connection.hashCode());
            return;
        }
        final String connectionSurveillant = surveillantOpt.get();
        // The surveillant's product and user strings are copied into every node-unavailable
        // message sent below.
        final var surveillant = participantService.getOrCreateConnectedParticipant(connectionSurveillant);
        // NOTIFY tells only the given connection. SKIP tells every at-least-paired connection
        // except the given one and the surveillant's. Example: c1, c2 and c3 all paired,
        // surveillant on c2, connection c1, so only c3 receives it.
        switch (criterion) {
        case NOTIFY:
            sendNodeUnavailable(connection, surveillant);
            break;
        case SKIP:
            connectionStates.entrySet().stream() //
                    .filter(entry -> entry.getValue().isAtLeastPaired()) //
                    .map(entry -> entry.getKey()) //
                    .filter(connId -> !connId.equals(connection) && !connectionSurveillant.equals(connId)) //
                    .forEach(actualConnection -> sendNodeUnavailable(actualConnection, surveillant));
            break;
        default:
            logger.error("criterion '{}' for 'Node Unavailable' message not implemented!", criterion);
            break;
        }
    }

    private void sendNodeUnavailable(final String connection, final CalnevanDescriptor2 surveillant) {
        logger.debug("node unavailable - {}", connection.hashCode());
        sendToRemoteStation(connection,
                new NetCalnevanNodeUnavailableMessage(surveillant.prodString(), surveillant.userString()));
    }

    /**
     * Pending pairings count as well as paired states. With an empty state map, for example after
     * the last connection closed, the broadcast is always sent. Example: states {c1: unpaired}
     * give no pending or paired match, so it broadcasts.
     */
    private void actOnAbsentOfAnyPairedParticipant() {

        logger.debug("search for paired connections of [{}] ", wellFormedLog(connectionStates));
        if (connectionStates.values().stream()
                .anyMatch(state -> state.isPairingPending() || state.isAtLeastPaired())) {
            logger.debug("we found at least one connection with at least paired state - we do nothing.");
        } else {
            logger.debug("there are no more connections with at least pairing state.");

            sendLocalSimpleMessage(logger, localSimpleChannel, new CalnevanLocalPairingAllBrokeOffMessage());
        }
    }

    /**
     * Builds "hash:state" pairs joined by commas, using the id's hashCode rather than the id
     * itself, as the other log lines do.
     */
    private String wellFormedLog(final Map<String, NetCalnevanState> connectionStates) {
        return connectionStates.entrySet().stream().map(entry -> entry.getKey().hashCode() + ":" + entry.getValue())
                .collect(Collectors.joining(","));
    }
}
