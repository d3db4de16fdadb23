/*
 * Runs one round of pairing requests started by a local pairing-wanted message. A round selects
 * connections that are paired, pending or ready for pairing, and sends each one a pairing request.
 * It then starts a future that completes with false after the pairing wait timeout plus one
 * second. Willing or denying answers are recorded as they arrive, and once every requested
 * connection has answered, the future completes early with true. When the future completes, each
 * responder's bag is re-dispatched with the participants-analysis interim state, each silent
 * connection is sent status unpaired, and a pairing-unchanged message is posted. A cancel message
 * completes the future with false.
 */
package org.calnevan.broker.calnevan.pairing;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.calnevan.broker.calnevan.state.NetCalnevanParticipantsAnalysisInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanState;
import org.calnevan.broker.local.CalnevanLocalPairingCancelMessage;
import org.calnevan.broker.local.CalnevanLocalPairingSendRequestToRemoteStationMessage;
import org.calnevan.broker.local.CalnevanLocalPairingSendUnpairedToRemoteStationMessage;
import org.calnevan.broker.local.CalnevanLocalPairingUnchangedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingWantedMessage;
import org.calnevan.broker.local.CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

/**
 * The request, willing, denying and responded collections are shared across rounds, and each new
 * round clears them.
 */
public class NetCalnevanInitiativePairingService implements CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanInitiativePairingService.class);

    private final CalnevanMasterDataService calnevanMasterDataService;
    private final MessageChannel localSimpleChannel;

    /**
     * Holds the current round's deadline. Whichever of timeout, last response or cancel completes
     * it first decides the flag passed to the analysis.
     */
    private CompletableFuture<Boolean> pairingRequestFuture;

    /**
     * Connections asked in the current round. Together with pairingRespondedParticipants, this
     * decides when the round ends early.
     */
    private Set<String> pairingRequestedConnections = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> pairingWillingConnections = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> pairingDenyingConnections = Collections.synchronizedSet(new HashSet<String>());
    /**
     * First bag received per responding connection; these bags are re-dispatched when the round is
     * analysed.
     */
    private Map<String, CalnevanBag> pairingRespondedParticipants = Collections
        .synchronizedMap(new HashMap<String, CalnevanBag>());

    public NetCalnevanInitiativePairingService(CalnevanMasterDataService calnevanMasterDataService,
        MessageChannel localSimpleChannel) {
        this.calnevanMasterDataService = calnevanMasterDataService;
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        // Starts a new round with the states carried by the message.
        if (localMessage instanceof CalnevanLocalPairingWantedMessage message) {
            requestPairingToAllReadyForPairingParticipants(message.connectionStates());
        }
        else if (localMessage instanceof CalnevanLocalPairingCancelMessage) {
            // A cancel before any round has started has no effect. Once the future is complete, a
            // later complete(false) changes nothing.
            if (pairingRequestFuture != null) {
                pairingRequestFuture.complete(false);
            }
        }
    }

    /**
     * Sends a pairing request to each connection, all connections already paired initially count! Sets a timer to
     * collect the pairing responses from all participants.
     *
     * @param connections
     */
    private void requestPairingToAllReadyForPairingParticipants(Map<String, NetCalnevanState> connections) {
        // Clearing first drops all answers from a previous round before the new candidates are
        // chosen.
        pairingRequestedConnections.clear();
        pairingWillingConnections.clear();
        pairingDenyingConnections.clear();
        pairingRespondedParticipants.clear();
        // Replaces the set with a fresh one holding only the qualifying keys. Example: states {A:
        // paired, B: ready, C: neither} give {A, B}.
        pairingRequestedConnections = connections.entrySet().stream()
            .filter(connection -> connection.getValue().isAtLeastPaired() || connection.getValue().isPairingPending()
                || connection.getValue().isReadyForPairing())
            .map(connection -> connection.getKey()).collect(Collectors.toSet());
        // With no candidates, no request and no timer are started, and the round ends at once as
        // unchanged.
        if (pairingRequestedConnections.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("there are no more pairing candidates - nothing to do!");
            }
            setPairingUnchanged();
        }
        else {
            // The logged map holds every connection passed in, keyed by the hash of its ID, not
            // only the requested ones.
            Map<Integer, NetCalnevanState> requestedConnectionsAsHashIds = connections.entrySet().stream()
                .collect(Collectors.toMap(conn -> conn.getKey().hashCode(), state -> state.getValue()));
            LOGGER.info("we request for pairing the following ID-hashs {}", requestedConnectionsAsHashIds);
            pairingRequestedConnections.parallelStream()
                .forEach(toRequestConnection -> sendPairingRequest(toRequestConnection));
            // The timer starts only after all requests have been sent.
            startPairingRequestFuture();
        }
    }

    private void startPairingRequestFuture() {
        // Adds one second to the configured wait. Example: a timeout of 30 gives a delay of 31
        // seconds, so the remote side's own wait can expire first.
        int delaySec = calnevanMasterDataService.getPairingWaitTimeoutSec() + 1;
        Executor delayedExecutor = CompletableFuture.delayedExecutor(delaySec, TimeUnit.SECONDS);
        // The supplier returning false runs only after the delay. An earlier complete(true) or
        // complete(false) wins, and this value is then discarded.
        pairingRequestFuture = CompletableFuture.supplyAsync(() -> false, delayedExecutor);
        // Analysis runs once, on whichever thread completes the future: the delayed executor, a
        // responder, or the cancel handler.
        pairingRequestFuture.thenAccept(result -> analysePairingRequestResponses(result));
    }

    /**
     * Repeats the handling of every responded participant with the analysis interim state and sends status unpaired
     * to each requested connection that did not respond.
     *
     * @param result
     */
    private void analysePairingRequestResponses(boolean result) {
        // The flag only changes the log line. Responders are re-dispatched and silent connections
        // are unpaired in both cases.
        if (result) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("pairing request process ready - now we analyse the responses");
            }
        }
        else {
            LOGGER.warn("pairing process cancelled before all requested connections responded - we abort pairing!");
        }

        pairingRespondedParticipants.values().parallelStream().forEach(bag -> {
            repeatHandleWithParticipantsAnalysisInterimState(bag);
        });

        // A connection that neither agreed nor denied before the future completed is sent status
        // unpaired.
        pairingRequestedConnections.parallelStream()
            .filter(connection -> !pairingRespondedParticipants.containsKey(connection))
            .forEach(toUnpairConnection -> sendStatusUnpaired(toUnpairConnection));

        // Every round that starts a timer ends by posting pairing-unchanged, just as an empty
        // round does.
        setPairingUnchanged();
    }

    public synchronized boolean isThisTheOnlyPairingWillingRequest(String connection) {
        // True only for exactly one willing connection equal to the argument. Example: willing {A}
        // gives true for A, while willing {A, B} gives false for A.
        return pairingWillingConnections.size() == 1 && pairingWillingConnections.contains(connection);
    }

    public synchronized void putPairingWillingParticipant(String connection, CalnevanBag bag) {
        LOGGER.info("connection with ID-hash {} accepts pairing", connection.hashCode());
        // A connection may change its answer; adding it to one set removes it from the other, so
        // it is never in both.
        pairingWillingConnections.add(connection);
        pairingDenyingConnections.remove(connection);
        managePairingRespondedParticipants(connection, bag);
    }

    public synchronized void putPairingDenyingParticipant(String connection, CalnevanBag bag) {
        LOGGER.info("connection with ID-hash {} denies pairing", connection.hashCode());
        pairingDenyingConnections.add(connection);
        pairingWillingConnections.remove(connection);
        managePairingRespondedParticipants(connection, bag);
    }

    private synchronized void managePairingRespondedParticipants(String connection, CalnevanBag bag) {
        // putIfAbsent keeps the first bag, so a changed answer updates the willing or denying sets
        // but not the stored bag.
        pairingRespondedParticipants.putIfAbsent(connection, bag);
        // The check runs after every answer. The answer that completes the requested set ends the
        // round early with true.
        if (isAllResponded() && pairingRequestFuture != null) {
            pairingRequestFuture.complete(true);
        }
    }

    private synchronized boolean isAllResponded() {
        // Answers from connections that were not requested are stored but do not stop containsAll
        // from being satisfied.
        return pairingRespondedParticipants.keySet().containsAll(pairingRequestedConnections);
    }

    private void setPairingUnchanged() {
        sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalPairingUnchangedMessage());
    }

    private void sendPairingRequest(String toRequestConnection) {
        sendLocalSimpleMessage(LOGGER, localSimpleChannel,
            new CalnevanLocalPairingSendRequestToRemoteStationMessage(toRequestConnection));
    }

    private void repeatHandleWithParticipantsAnalysisInterimState(CalnevanBag bag) {
        sendLocalSimpleMessage(LOGGER, localSimpleChannel,
            new CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage(bag,
                new NetCalnevanParticipantsAnalysisInterimState()));
    }

    private void sendStatusUnpaired(String toUnpairConnection) {
        sendLocalSimpleMessage(LOGGER, localSimpleChannel,
            new CalnevanLocalPairingSendUnpairedToRemoteStationMessage(toUnpairConnection));
    }

}
