/*
 * Tracks which client connection is waiting for an accept decision and turns the decision into a
 * re-dispatch of that connection's bag. acceptClientAsync starts an inquiry by recording a pending
 * entry and sending an accept request on the local channel. The matching response, handled in
 * handleLocalSimpleMessage, stores the verdict and re-sends the stored bag with the
 * ask-for-acceptance interim state. getAcceptClientAsyncResponse then reads the verdict and clears
 * the entry. The shared map holds at most one inquiry at a time, because a new one starts only
 * when the map is empty, and a closed TCP connection drops its entry.
 */
package org.calnevan.broker.calnevan.pairing;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.keyvalue.DefaultMapEntry;
import org.apache.commons.lang3.tuple.Pair;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAskForAcceptanceInterimState;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientRequest;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientResponse;
import org.calnevan.broker.local.CalnevanLocalRepeatHandleWithParticipantAskForAcceptanceInterimMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.local.CalnevanLocalTcpConnectionClosedMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

/**
 * Acts both as a receiver of local messages (responses and connection closures) and as a sender of
 * local messages on the same channel it was built with.
 */
public class NetCalnevanAcceptClientService implements CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanAcceptClientService.class);

    private final MessageChannel localSimpleChannel;

    /**
     * Map description
     * <ul>
     * <li>Key: String, connection-ID</li>
     * <li>Value: {@code CalnevanBag}: bag of the connection asking for acceptance</li>
     * <li>Value: {@code Optional<Boolean>}: if Optional is empty then it is pending, otherwise it is whether the
     * inquiry was accepted or not</li>
     * </ul>
     */
    private Map<String, Pair<CalnevanBag, Optional<Boolean>>> acceptanceHandlingConnections = Collections
        .synchronizedMap(new HashMap<String, Pair<CalnevanBag, Optional<Boolean>>>());

    public NetCalnevanAcceptClientService(MessageChannel localSimpleChannel) {
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // An accept response only has an effect while its connection still has an entry; see
        // repeatHandleWithParticipantAskForAcceptanceInterimState.
        if (localMessage instanceof CalnevanLocalPairingAcceptClientResponse message) {
            repeatHandleWithParticipantAskForAcceptanceInterimState(message.acceptClient(), message.connection());
        }
        else if (localMessage instanceof CalnevanLocalTcpConnectionClosedMessage closedMessage) {
            // Removing the entry of a closed connection frees the single inquiry slot, so other
            // connections can ask again.
            setAcceptHandlingFinished(closedMessage.connection());
        }
    }

    /**
     * Synchronized so that the check for an empty map and the insert of the pending entry happen
     * as one step; two callers cannot both see the map as empty and both start an inquiry.
     */
    public synchronized void acceptClientAsync(CalnevanBag bag, int timeoutSec) {
        String connection = bag.connection();
        // Three outcomes. With an empty map a new inquiry starts. If this connection already has
        // an entry, the call is ignored. If another connection holds the slot, the bag is
        // re-dispatched at once without an entry, so a later getAcceptClientAsyncResponse for it
        // returns false.
        if (isAcceptHandlingPossible(connection)) {
            // The pending entry must exist before the request goes out, so that a quick response
            // finds it through isAcceptHandlingPending.
            createAcceptHandlingPendingResult(connection, bag);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ask for acceptance by connection ID-hash {}", connection.hashCode());
            }
            sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalPairingAcceptClientRequest(connection, timeoutSec));
        }
        else if (isAcceptHandlingPending(connection)) {
            LOGGER.warn("ask for acceptance of connection ID-hash {} already pending - we ignore it!",
                connection.hashCode());
        }
        else {
            // Example: connection A is pending and B asks. B gets no entry, and its bag goes
            // straight back through the interim state.
            repeatHandleWithParticipantAskForAcceptanceInterimMessageHandler(bag);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ask for acceptance not possible for connection ID-hash {} - we are permitted!",
                    connection.hashCode());
            }
        }
    }

    private void repeatHandleWithParticipantAskForAcceptanceInterimState(boolean isAcceptClient, String connection) {
        // A response for a connection without an entry, for example one already closed or
        // finished, is only logged.
        if (isAcceptHandlingPending(connection)) {
            setAcceptHandlingPendingResult(connection, Optional.of(isAcceptClient));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("handle response to accept {}", connection.hashCode());
            }
            // The bag re-sent here is the one stored when the inquiry started, not anything
            // carried by the response.
            repeatHandleWithParticipantAskForAcceptanceInterimMessageHandler(getAcceptHandlingPendingBag(connection));
        }
        else {
            LOGGER.debug("found no client to accept {} - we ignore it.", connection.hashCode());
        }
    }

    /**
     * Wraps the bag with a fresh ask-for-acceptance interim state and puts it on the local
     * channel, so the bag is handled again in that state.
     */
    private void repeatHandleWithParticipantAskForAcceptanceInterimMessageHandler(CalnevanBag bag) {
        sendLocalSimpleMessage(LOGGER, localSimpleChannel,
            new CalnevanLocalRepeatHandleWithParticipantAskForAcceptanceInterimMessage(bag,
                new NetCalnevanParticipantAskForAcceptanceInterimState()));
    }

    /**
     * Reading the verdict also finishes the inquiry. A second call for the same connection returns
     * false because the entry is gone.
     */
    public boolean getAcceptClientAsyncResponse(CalnevanBag bag) {
        String connection = bag.connection();
        if (isAcceptHandlingPending(connection)) {
            // Precondition: a response must already have been stored, since calling get on a
            // still-empty Optional throws NoSuchElementException.
            Boolean result = getAcceptHandlingPendingResult(connection).get();
            setAcceptHandlingFinished(connection);
            return result;
        }
        return false;
    }

    private void createAcceptHandlingPendingResult(String connection, CalnevanBag bag) {
        acceptanceHandlingConnections.put(connection, Pair.of(bag, Optional.empty()));
    }

    private boolean isAcceptHandlingPossible(String connection) {
        // The test is on the whole map, not on this connection. Any entry, pending or decided,
        // blocks new inquiries until it is removed.
        boolean condition = acceptanceHandlingConnections.isEmpty();
        if (condition) {
            LOGGER.debug("inquiry for acceptance possible for client with connection ID-hash {}", connection.hashCode());
        }
        else {
            LOGGER.debug(
                "these connection(s) {} ask(s) for acceptance - we refuse inquiry of client with connection ID-hash {}!",
                collectAcceptanceHandlingEntries(), connection.hashCode());
        }
        return condition;
    }

    private boolean isAcceptHandlingPending(String connection) {
        return acceptanceHandlingConnections.containsKey(connection);
    }

    private CalnevanBag getAcceptHandlingPendingBag(String connection) {
        return acceptanceHandlingConnections.get(connection).getLeft();
    }

    private Optional<Boolean> getAcceptHandlingPendingResult(String connection) {
        return acceptanceHandlingConnections.get(connection).getRight();
    }

    private void setAcceptHandlingPendingResult(String connection, Optional<Boolean> result) {
        // Keeps the original bag and only swaps the result half of the pair. The entry must exist,
        // or getLeft is called on null.
        CalnevanBag bag = acceptanceHandlingConnections.get(connection).getLeft();
        acceptanceHandlingConnections.put(connection, Pair.of(bag, result));
    }

    private void setAcceptHandlingFinished(String connection) {
        acceptanceHandlingConnections.remove(connection);
    }

    private List<DefaultMapEntry<String, String>> collectAcceptanceHandlingEntries() {
        // Streaming over a synchronized map's entry set needs an explicit lock on the map.
        // Otherwise a concurrent put or remove can break the iteration.
        synchronized (acceptanceHandlingConnections) {
            // Builds a log-friendly list of key hash to status. An empty Optional becomes
            // "pending", TRUE becomes "accepted", and anything else becomes "permitted".
            return acceptanceHandlingConnections.entrySet().stream()
                .map(entry -> new DefaultMapEntry<String, String>(String.valueOf(entry.getKey().hashCode()),
                    entry.getValue().getRight().isEmpty() ? "pending"
                        : entry.getValue().getRight().get() == Boolean.TRUE ? "accepted" : "permitted"))
                .collect(Collectors.toList());
        }
    }
}
