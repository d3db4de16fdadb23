/*
 * Builds the broker's view of participants. It combines the descriptors kept by the parent service
 * (connected ones keyed by connection, plus the trusted list) with two extra facts. The first is
 * whether the participant's connection holds surveillance, asked synchronously over the local
 * gateway channel. The second is whether its uid is registered as a sub-node connected through
 * some connection, kept in a map updated by the setSubNode methods.
 */
package org.calnevan.broker.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.calnevan.broker.entities.CalnevanActualParticipant;
import org.calnevan.broker.local.CalnevanLocalSurveillanceHasOwnRequest;
import org.calnevan.broker.local.CalnevanLocalSurveillanceHasOwnResponse;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.calnevan.springbidib.local.CalnevanLocalGatewayMessageSender;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

/**
 * This implementation of a participant service adds participants with augmented information: surveillance and
 * connection to sub-node.
 */
public class CalnevanBrokerParticipantService extends CalnevanParticipantService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanBrokerParticipantService.class);

    /**
     * The channel and sender are used only as a pair, to send the surveillance request in
     * hasSurveillance and wait for its reply.
     */
    private final MessageChannel localGatewayChannel;
    private final CalnevanLocalGatewayMessageSender localGatewayMessageSender;

    /**
     * Maps a connection key to the uid of the sub-node connected through it, so each connection
     * carries at most one sub-node and a later put replaces the earlier uid. The synchronized
     * wrapper makes each single put, remove and containsValue call atomic.
     */
    private final Map<String, String> connection2connectedSubNodes =
        Collections.synchronizedMap(new HashMap<String, String>());

    public CalnevanBrokerParticipantService(String homePath, String fileSuffix, DefaultObjectMapper objectMapper,
        MessageChannel localGatewayChannel, CalnevanLocalGatewayMessageSender localGatewayMessageSender) {
        super(homePath, fileSuffix, objectMapper);
        this.localGatewayChannel = localGatewayChannel;
        this.localGatewayMessageSender = localGatewayMessageSender;

    }

    /**
     * Returns the shared EmptyActualParticipant instead of null when no descriptor is registered
     * for the connection, so callers always get an object back.
     */
    public CalnevanActualParticipant createActualParticipant(String connection, int timeoutSec) {
        CalnevanDescriptor2 participant = connectedParticipants.get(connection);
        if (participant != null) {
            return new CalnevanActualParticipant(participant, connection, timeoutSec, false);
        }
        return CalnevanActualParticipant.EmptyActualParticipant;
    }

    /**
     * Builds a fresh list on every call with one entry per trusted participant, whether it is
     * currently connected or not; unconnected ones get an empty connection string.
     */
    public List<CalnevanActualParticipant> getTrustedParticipantsWithConnection() {
        List<CalnevanActualParticipant> trustedWithConnection = new ArrayList<>();

        // The trusted list is loaded lazily on the first call and reused afterwards.
        if (trustedParticipants == null) {
            trustedParticipants = readAndGetTrustedParticipants();
        }
        trustedParticipants.stream().forEach(participant -> addWithAttributes(trustedWithConnection, participant));
        return trustedWithConnection;
    }

    private void addWithAttributes(List<CalnevanActualParticipant> trustedWithConnection,
        CalnevanDescriptor2 participant) {
        // Linear scan of the connected participants for a descriptor with the same uid; if that
        // uid is connected on several connections, findAny may return any one of them.
        Optional<String> connectionOpt =
            connectedParticipants.entrySet().stream()
                .filter(connectedParticipant -> connectedParticipant.getValue().uid().equals(participant.uid()))
                .map(entry -> entry.getKey())
                .findAny();
        String connection = connectionOpt.isPresent() ? connectionOpt.get() : "";

        // The gateway round trip is skipped for participants without a connection, since an empty
        // connection cannot hold surveillance.
        boolean surveillant = connectionOpt.isEmpty() ? false : hasSurveillance(connection);
        // Matches on the uid as a map value, not on the connection, so a participant counts as a
        // sub-node whichever connection it was reported through.
        boolean isSubNode = connection2connectedSubNodes.containsValue(participant.uid());

        // Only the hash code of the connection is logged, never the connection string itself.
        LOGGER.debug("found trusted participant {} with connection {}, surveillance={} and sub-node={}",
            participant.uid(), connection.hashCode(), surveillant, isSubNode);

        trustedWithConnection.add(new CalnevanActualParticipant(participant, connection, isSubNode, 0, surveillant));
    }

    /**
     * Sends a CalnevanLocalSurveillanceHasOwnRequest and waits for a reply;
     * CalnevanSurveillanceService answers this request type with a
     * CalnevanLocalSurveillanceHasOwnResponse comparing its current holder with the connection.
     */
    private boolean hasSurveillance(String connection) {
        LOGGER.debug("prepare request for surveillance of connection - {}", connection.hashCode());
        final int receiveTimeoutSec = 0;
        final Optional<CalnevanLocalSimpleMessage> result =
            localGatewayMessageSender.sendAndReply(LOGGER, localGatewayChannel, receiveTimeoutSec,
                new CalnevanLocalSurveillanceHasOwnRequest(connection));

        // No reply, or a reply of any other type, falls through and counts as no surveillance.
        if (result.isPresent() && result.get() instanceof CalnevanLocalSurveillanceHasOwnResponse response) {
            return response.hasSurveillance();
        }
        LOGGER.warn("got no answer for request for surveillance of connection - {}", connection.hashCode());
        return false;
    }

    public void setSubNodeConnected(String connection, String subNodeUid) {
        connection2connectedSubNodes.put(connection, subNodeUid);
    }

    /**
     * The two-argument remove deletes the entry only if the connection is still mapped to exactly
     * this uid; for example, a connection mapped to B is left unchanged by a call with A.
     */
    public void setSubNodeUnconnected(String connection, String subNodeUid) {
        connection2connectedSubNodes.remove(connection, subNodeUid);
    }

    /**
     * Drops the connection's sub-node entry whatever uid it holds, for when the whole connection
     * goes away.
     */
    public void setSubNodesUnconnected(String connection) {
        connection2connectedSubNodes.remove(connection);
    }
}
