/*
 * Tracks which single connection holds surveillance, and which connection has claimed each message
 * address. Set and remove messages change the surveillant on a first-come basis. A claims-remove
 * message drops all claims of a connection and its surveillance, and each of these three messages
 * then broadcasts the current holder. The surveillance query arrives as a request with a reply and
 * is answered synchronously. Claims map an address taken from a payload to the first connection
 * that claimed it, until that connection's claims are removed.
 */
package org.calnevan.broker.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.calnevan.broker.local.CalnevanLocalClaimsRemoveMessage;
import org.calnevan.broker.local.CalnevanLocalNodeAvailableMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceChangedMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceHasOwnRequest;
import org.calnevan.broker.local.CalnevanLocalSurveillanceHasOwnResponse;
import org.calnevan.broker.local.CalnevanLocalSurveillanceRemoveMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceSetMessage;
import org.calnevan.springbidib.local.CalnevanLocalGatewayMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalHostConnectionMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;

public class CalnevanSurveillanceService
    implements CalnevanLocalGatewayMessageHandler, CalnevanLocalSimpleMessageHandler, CalnevanLocalSimpleMessageSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanSurveillanceService.class);

    private final MessageChannel localSimpleChannel;

    /**
     * Empty means no connection holds surveillance; otherwise it holds the one connection that
     * does.
     */
    private Optional<String> surveillanceOpt = Optional.empty();
    /**
     * Maps the hex address string taken from a message payload to the connection that claimed it.
     */
    private final Map<String, String> claims = Collections.synchronizedMap(new HashMap<String, String>());

    public CalnevanSurveillanceService(MessageChannel localSimpleChannel) {
        this.localSimpleChannel = localSimpleChannel;
    }

    /**
     * Handle only Requests with reply
     */
    @Override
    public Optional<?> handleAndReplyLocalGatewayMessage(CalnevanLocalSimpleMessage localMessage) {
        // Only the surveillance query gets a reply; any other message yields an empty Optional,
        // which the participant service treats as no surveillance.
        if (localMessage instanceof CalnevanLocalSurveillanceHasOwnRequest message) {
            String connection = message.connection();
            LOGGER.debug("got request for surveillance of connection - {}", connection.hashCode());
            // Compares with the holder; for example, with surveillance held by A, a request for B
            // answers false and a request for A answers true.
            boolean hasSurveillance = surveillanceOpt.isEmpty() ? false : surveillanceOpt.get().equals(connection);
            LOGGER.debug("will response surveillance {} of connection - {}", hasSurveillance, connection.hashCode());
            return Optional.of(new CalnevanLocalSurveillanceHasOwnResponse(connection, hasSurveillance));
        }
        return Optional.empty();
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof CalnevanLocalSurveillanceSetMessage message) {
            // The changed message is broadcast even when the set was ignored because another
            // connection already held surveillance, so it always carries the current holder.
            setSurveillance(message.connection());
            sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalSurveillanceChangedMessage(getConnectionWithSurveillant()));
        }

        else if (localMessage instanceof CalnevanLocalSurveillanceRemoveMessage removeMessage) {
            // Like the set case, the changed broadcast follows whether or not this connection was
            // the holder.
            removeSurveillance(removeMessage.connection());
            sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalSurveillanceChangedMessage(getConnectionWithSurveillant()));
        }

        else if (localMessage instanceof CalnevanLocalClaimsRemoveMessage claimsRemoveMessage) {
            String connection = claimsRemoveMessage.connection();
            // Claims go first, then surveillance, both for the same connection, and a single
            // changed message reports the result.
            removeAllClaims(connection);
            removeSurveillance(connection);
            sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                new CalnevanLocalSurveillanceChangedMessage(getConnectionWithSurveillant()));
        }
    }

    public boolean hasOtherSurveillance(String connection) {
        // True only when some other connection holds surveillance; false when nobody does or when
        // this connection is the holder.
        return surveillanceOpt.isEmpty() ? false : !surveillanceOpt.get().equals(connection);
    }

    /**
     * @return connection with surveillance
     */
    public Optional<String> getConnectionWithSurveillant() {
        return surveillanceOpt;
    }

    public boolean hasNoSurveillant() {
        return surveillanceOpt.isEmpty();
    }

    public void addClaim(byte[] content, String connection) {
        // Claims are keyed by the hex address derived from the payload, so any payloads giving the
        // same address string share one claim.
        String msgAddr = CalnevanMessageUtils.addressFormatHexFromPayload(content);
        // The first claimant keeps the address; a later claim, even by the same connection, is
        // only logged.
        if (claims.get(msgAddr) == null) {
            claims.put(msgAddr, connection);
            LOGGER.info("++++++++ we claim address {} - {}", CalnevanMessageUtils.addressFormatHexFromPayload(content),
                connection.hashCode());
        }
        else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("claim address {} already reserved - {}", CalnevanMessageUtils.addressFormatHexFromPayload(content),
                    connection.hashCode());
            }
        }
    }

    /**
     * @return the connection id where the msg should be routed - empty if no claim has been set before for the address
     */
    public Optional<String> getConnectionOfClaims(byte[] content) {
        // Uses the same address derivation as addClaim, so a lookup finds exactly the claims made
        // for that address.
        String msgAddr = CalnevanMessageUtils.addressFormatHexFromPayload(content);
        return Optional.ofNullable(claims.get(msgAddr));
    }

    private void removeAllClaims(String connection) {
        // Iterating a synchronized map's views needs a manual lock on the map, which this block
        // holds for the scan and the removal.
        synchronized (claims) {
            if (!claims.isEmpty()) {
                List<String> founds = claims.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
                LOGGER.info("found claims ID={}", founds);
                if (claims.containsValue(connection)) {
                    LOGGER.info("-------- remove all claims - {}", connection.hashCode());
                    // Removing through the values view deletes every entry whose claimant equals
                    // the connection, whatever address it claimed.
                    claims.values().removeIf(claimant -> claimant.equals(connection));
                    // Lists the hash codes of the claimants that remain after the removal.
                    List<Integer> remainings = claims.entrySet().stream().map(Map.Entry::getValue).map(String::hashCode).collect(
                            Collectors.toList());
                    LOGGER.info("remaining claims for {}", remainings);
                }
            }
        }
    }

    private void setSurveillance(String connection) {
        // First come, first served: while any connection holds surveillance, even this one,
        // nothing changes and no host connection message is sent.
        surveillanceOpt
            .ifPresentOrElse(
                surveillance -> LOGGER.debug("we have already surveillance {} - we do not change - {}",
                    surveillance.hashCode(), connection.hashCode()),
                () -> {
                    LOGGER.info("++++++++ set surveillance - {}", connection.hashCode());
                    surveillanceOpt = Optional.of(connection);
                    // Announces the new holder; the node table service reacts only to an empty
                    // host connection, so this message does not disable nodes.
                    sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                        new CalnevanLocalHostConnectionMessage(surveillanceOpt));
                });
    }

    /**
     * Only the current holder can release surveillance; a remove for any other connection is
     * logged and ignored.
     */
    private void removeSurveillance(String connection) {
        if (surveillanceOpt.isPresent()) {
            String surveillance = surveillanceOpt.get();
            if (surveillance.equals(connection)) {
                LOGGER.debug("-------- remove surveillance - {}", connection.hashCode());
                surveillanceOpt = Optional.empty();
                // The empty host connection sent here makes the node table service send a disable
                // to all nodes.
                sendLocalSimpleMessage(LOGGER, localSimpleChannel,
                    new CalnevanLocalHostConnectionMessage(surveillanceOpt));
                // the control is free: tell the other paired connections
                sendLocalSimpleMessage(LOGGER, localSimpleChannel, new CalnevanLocalNodeAvailableMessage(
                    List.of(connection), CalnevanLocalNodeAvailableMessage.Available.SKIP));
            }
            else {
                LOGGER.debug("there is another connection with surveillance {} - we do not remove it - {}", surveillance,
                    connection.hashCode());

            }
        }
        else {
            LOGGER.debug("there is not any surveillance - {}", connection.hashCode());
        }
    }
}
