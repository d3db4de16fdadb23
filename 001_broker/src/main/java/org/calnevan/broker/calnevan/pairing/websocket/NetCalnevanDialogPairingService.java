/*
 * Keeps a map of pairing candidates keyed by connection string and pushes candidate lists, trusted
 * participant lists and a clock tick to messaging topics through SimpMessagingTemplate. Local
 * messages enter through handleLocalSimpleMessage. That method either republishes the trusted list
 * or passes a connection and a CandidateCause to handleCandidates. handleCandidates changes the
 * map, tells the pairing controller about request causes, and then publishes the whole map through
 * updateCandidates. The map is shared by all these paths and is wrapped with
 * Collections.synchronizedMap, so single puts, gets and removes are atomic.
 */
package org.calnevan.broker.calnevan.pairing.websocket;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.broker.entities.CalnevanActualParticipant;
import org.calnevan.broker.entities.CalnevanActualParticipant.CandidateCause;
import org.calnevan.broker.local.CalnevanLocalConnectionUnregisteredMessage;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientRequest;
import org.calnevan.broker.local.CalnevanLocalPairingAcceptClientResponse;
import org.calnevan.broker.local.CalnevanLocalPairingEffectedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingSendUnpairedToRemoteStationMessage;
import org.calnevan.broker.local.CalnevanLocalPairingStartMessage;
import org.calnevan.broker.local.CalnevanLocalPairingStartUpdateMessage;
import org.calnevan.broker.local.CalnevanLocalPairingWantedRequestMessage;
import org.calnevan.broker.local.CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceChangedMessage;
import org.calnevan.broker.services.CalnevanBrokerParticipantService;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSubNodeConnectedMessage;
import org.calnevan.springbidib.local.CalnevanLocalSubNodeUnconnectedMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PostMapping;

public class NetCalnevanDialogPairingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDialogPairingService.class);
    private final CalnevanBrokerParticipantService calnevanParticipantService;
    private final CalnevanMasterDataService masterDataService;
    private final SimpMessagingTemplate template;
    private final NetCalnevanDialogPairingController pairingController;
    /**
     * Candidates keyed by connection string. A later put for the same connection replaces the
     * earlier entry, so each connection appears at most once in a published list.
     */
    private Map<String, CalnevanActualParticipant> candidateParticipants =
        Collections.synchronizedMap(new HashMap<String, CalnevanActualParticipant>());

    public NetCalnevanDialogPairingService(final CalnevanBrokerParticipantService calnevanParticipantService,
        final CalnevanMasterDataService masterDataService, final NetCalnevanDialogPairingController pairingController,
        final SimpMessagingTemplate template) {

        LOGGER.info("we start the pairing service: {}", getClass().getSimpleName());

        this.pairingController = pairingController;
        this.masterDataService = masterDataService;
        this.calnevanParticipantService = calnevanParticipantService;
        this.template = template;
    }

    /**
     * Dispatches on the runtime message type, and the first matching branch wins. A message that
     * matches no branch is ignored. Branches that only touch trusted or sub-node data call
     * updateTrusted, while candidate changes are published through handleCandidates.
     */
    public void handleLocalSimpleMessage(final CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof CalnevanLocalPairingEffectedMessage) {
            updateTrusted();
        } else if (localMessage instanceof CalnevanLocalPairingAcceptClientResponse acceptClientResponse) {
            // An accept response ends the foreign request, so no wait timeout is needed and 0 is
            // passed.
            handleCandidates(acceptClientResponse.connection(), CandidateCause.REQUEST_OFF, 0);
        } else if (localMessage instanceof CalnevanLocalPairingAcceptClientRequest acceptClientRequest) {
            handleCandidates(acceptClientRequest.connection(), CandidateCause.REQUEST,
                acceptClientRequest.pairingWaitTimeoutSec());
        } else if (localMessage instanceof CalnevanLocalPairingSendUnpairedToRemoteStationMessage sendUnpaired) {
            handleCandidates(sendUnpaired.connection(), CandidateCause.MY_REQUEST_OFF, 0);
            // Both lists are published for this message: the candidates inside handleCandidates,
            // then the trusted participants.
            updateTrusted();
        } else if (localMessage instanceof CalnevanLocalConnectionUnregisteredMessage connectionUnregistered) {
            handleCandidates(connectionUnregistered.connection(), CandidateCause.REQUEST_OFF, 0);
            // we must set all the subnodes of the node also to unconnected
            setSubNodesUnconnected(connectionUnregistered.connection());
            // Runs after the sub-nodes are marked unconnected, so the trusted list is read only
            // once both changes are made.
            updateTrusted();
        } else if (localMessage instanceof CalnevanLocalPairingWantedRequestMessage wantedRequest) {
            final String connection = wantedRequest.connection();
            final CalnevanActualParticipant candidateParticipant = getCandidateParticipant(connection);
            // A connection already in the map is re-marked as MY_REQUEST and keeps its stored
            // timeout. Otherwise every trusted, connected, non-surveillant participant is offered
            // for logon.
            if (candidateParticipant != null) {
                handleCandidates(connection, CandidateCause.MY_REQUEST, candidateParticipant.timeoutSec());
            } else {
                updateLogonCandidates();
            }
        } else if (localMessage instanceof CalnevanLocalSurveillanceChangedMessage surveillanceChanged) {
            updateTrusted();
        } else if (localMessage instanceof CalnevanLocalPairingStartMessage pairingStart) {
            handleCandidates(pairingStart.connection(), CandidateCause.START, pairingStart.pairingWaitTimeoutSec());
        } else if (localMessage instanceof CalnevanLocalPairingStartUpdateMessage startUpdate) {
            handleCandidates(startUpdate.connection(), CandidateCause.UPDATE, 0);
        } else if (localMessage instanceof CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage interimState) {
            handleCandidates(interimState.connection(), CandidateCause.START_OFF, 0);
        } else if (localMessage instanceof CalnevanLocalSubNodeConnectedMessage subNodeConnected) {
            setSubNodeConnected(subNodeConnected.connection(), subNodeConnected.uid());
            updateTrusted();
        } else if (localMessage instanceof CalnevanLocalSubNodeUnconnectedMessage subNodeUnconnected) {
            setSubNodeUnconnected(subNodeUnconnected.connection(), subNodeUnconnected.uid());
            updateTrusted();
        }
    }

    /**
     * Runs at a fixed rate of 1000 ms and sends the local time formatted as HH:mm:ss, for example
     * 14:05:09, so listeners get one tick each second.
     */
    @Scheduled(fixedRate = 1000)
    @PostMapping("/calnevan-broker-websocket")
    private void sendTimeAsHeartBeat() {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        final String time = formatter.format(LocalTime.now());
        template.convertAndSend("/topic/actualTime", time);
    }

    /**
     * Applies one cause to the candidate map and then publishes the map. The connection must not
     * be null, because its hashCode is computed for the debug call before the switch. Only the
     * hash is logged, never the connection itself.
     */
    private void handleCandidates(final String connection, final CandidateCause cause,
        final int pairingWaitTimeoutSec) {
        LOGGER.debug("handle candidate because {} with timeout of {} seconds for ID-hash {}", cause,
            pairingWaitTimeoutSec, connection.hashCode());
        switch (cause) {
            case START:
                // it is a preparing candidate with the given pairing wait timeout
                addCandidateParticipant(connection, cause, pairingWaitTimeoutSec);
                break;

            case UPDATE:
            case MY_REQUEST:
                // just update it
                updateCandidateParticipant(connection, cause);
                break;

            case REQUEST:
                // it is a foreign pairing request
                // accept the client
                pairingController.acceptClient(connection, pairingWaitTimeoutSec);
                addCandidateParticipant(connection, cause, pairingWaitTimeoutSec);
                break;

            case REQUEST_OFF:
                // the request is over, complete the acceptance
                pairingController.completeAcceptClient(connection);
                // REQUEST_OFF and MY_REQUEST_OFF do the same work. Removing a connection that is
                // not in the map changes nothing, but the list is still republished.
                removeCandidateParticipant(connection);
                break;

            case MY_REQUEST_OFF:
                // my request is over, as we sent unpaired
                pairingController.completeAcceptClient(connection);
                removeCandidateParticipant(connection);
                break;

            case START_OFF:
                // the station has moved to the state, where the analysing part has started
                removeCandidateParticipant(connection);
                break;

            // Causes without a case, such as OFFER_LOGON, return here, so no candidate list is
            // published for them.
            default:
                LOGGER.error("cause {} not supported!", cause);
                return;
        }

        // Every handled cause ends here, so listeners get the full map after each change and not
        // just the changed entry.
        updateCandidates();
    }

    @PostMapping("/calnevan-broker-websocket")
    private void updateCandidates() {
        final List<CalnevanActualParticipant> candidates;
        // Iterating a view of a synchronizedMap requires holding the map's own lock, otherwise a
        // concurrent put or remove could disturb the stream. The lock is held only for the copy,
        // not for the sends.
        synchronized (candidateParticipants) {
            candidates = candidateParticipants.values().parallelStream().collect(Collectors.toList());
        }

        pairingController.setCandidateParticipantValues(candidates);

        LOGGER.debug("send candidates {} to websocket listeners", candidates);
        template.convertAndSend("/topic/candidates", candidates);
    }

    @PostMapping("/calnevan-broker-websocket")
    private void updateTrusted() {

        List<CalnevanActualParticipant> trustedParticipants =
            calnevanParticipantService.getTrustedParticipantsWithConnection();

        LOGGER.debug("update trusted {} to websocket listeners", trustedParticipants);
        template.convertAndSend("/topic/participants", trustedParticipants);
    }

    /**
     * Removing a connection that is not a candidate is a no-op.
     */
    void removeCandidateParticipant(final String connection) {
        candidateParticipants.remove(connection);
    }

    /**
     * Rebuilds the entry from the participant service but keeps its timeout. An existing entry's
     * timeoutSec is reused; otherwise the long-press time from master data is taken. For example,
     * an entry added by START with 30 seconds stays at 30 after UPDATE, while an unknown
     * connection with a long-press time of 10 gets 10. The cause is always replaced by the new
     * one.
     */
    void updateCandidateParticipant(final String connection, final CandidateCause cause) {
        // get the actual participant
        final CalnevanActualParticipant actualParticipant = getCandidateParticipant(connection);
        final int timeoutSec = (actualParticipant == null)
            ? masterDataService.getPairingButtonLongPressedTimeSec() : actualParticipant.timeoutSec();

        // create a new one
        final CalnevanActualParticipant participant =
            calnevanParticipantService.createActualParticipant(connection, timeoutSec);

        // pass the cause and the known timeout
        candidateParticipants.put(connection, participant.withCause(cause).withTimeoutSec(timeoutSec));
    }

    /**
     * Adds an OFFER_LOGON entry, with the long-press timeout, for each trusted participant whose
     * connection is not blank and who is not surveillant. Existing entries for those connections
     * are overwritten. The candidate list is published even when nothing was added.
     */
    private void updateLogonCandidates() {

        final List<CalnevanActualParticipant> trustedParticipantsWithConnection =
            calnevanParticipantService.getTrustedParticipantsWithConnection();
        if (!trustedParticipantsWithConnection.isEmpty()) {
            // let's offer all non-surveillant entries with a connection for logon
            final int timeoutSec = masterDataService.getPairingButtonLongPressedTimeSec();
            trustedParticipantsWithConnection.stream()
                .filter(entry -> !StringUtils.isBlank(entry.connection()) && !entry.surveillant())
                .peek(entry -> LOGGER.debug("offer logon participant - {}", entry.connection().hashCode()))
                .forEach(entry -> candidateParticipants.put(entry.connection(),
                    entry.withCause(CandidateCause.OFFER_LOGON).withTimeoutSec(timeoutSec)));
        }

        updateCandidates();
    }

    /**
     * Returns null when the connection is not a candidate, and callers use that to choose between
     * the stored timeout and a default.
     */
    CalnevanActualParticipant getCandidateParticipant(final String connection) {
        return candidateParticipants.get(connection);
    }

    /**
     * Creates a fresh participant with the given timeout and cause, replacing any entry for the
     * connection. Unlike updateCandidateParticipant, no earlier timeout is kept.
     */
    void addCandidateParticipant(final String connection, final CandidateCause cause,
        final int pairingWaitTimeoutSec) {
        final CalnevanActualParticipant participant =
            calnevanParticipantService.createActualParticipant(connection, pairingWaitTimeoutSec);
        candidateParticipants.put(connection, participant.withCause(cause));
    }

    private void setSubNodeConnected(final String connection, final String uid) {
        calnevanParticipantService.setSubNodeConnected(connection, uid);
    }

    private void setSubNodeUnconnected(final String connection, final String uid) {
        calnevanParticipantService.setSubNodeUnconnected(connection, uid);
    }

    /**
     * Marks every sub-node of the connection unconnected through the participant service; it is
     * used when the whole connection is unregistered.
     */
    private void setSubNodesUnconnected(final String connection) {
        calnevanParticipantService.setSubNodesUnconnected(connection);
    }

}
