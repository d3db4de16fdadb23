/*
 * Collects the outgoing messages of a validated bag's response and writes each one to the host
 * connection through the single upstream adapter. A collection response is expanded through
 * handle(), and a single outgoing message is wrapped in a one-element list. The hub service is
 * asked for the host connection once per message, so a host that appears or disappears between two
 * messages is noticed.
 */
package org.calnevan.broker.hub;

import java.util.List;

import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanOutChannelAdapter;
import org.calnevan.springbidib.services.CalnevanSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

/**
 * Sends the answers of the interface and the messages of the sub-nodes to the host.
 */
public class CalnevanUpstreamHubHandler implements MessageHandler, CalnevanSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanUpstreamHubHandler.class);

    private final CalnevanHubService hubService;
    private final CalnevanOutChannelAdapter upstreamConnectionAdapter;

    public CalnevanUpstreamHubHandler(CalnevanHubService hubService, CalnevanOutChannelAdapter upstreamConnectionAdapter) {
        this.hubService = hubService;
        this.upstreamConnectionAdapter = upstreamConnectionAdapter;
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // Any payload other than a bag means the flow is wired wrongly. It is logged as an error
        // and dropped.
        if (!(message.getPayload() instanceof CalnevanBag bag)) {
            LOGGER.error("check your Integration Flow! We received {} on CalnevanUpstreamHubHandler.",
                message.getPayload().getClass().getSimpleName());
            return;
        }
        if (!bag.validate()) {
            LOGGER.warn("message {} invalid - we ignore it! - {}", bag.messageType(), bag.connection().hashCode());
            return;
        }
        CalnevanMessageResponse response = bag.response();
        // Starts empty, so nothing is sent when the response is of neither kind or the handler
        // returns an empty Optional.
        List<CalnevanMessageOut> messages = List.of();
        if (response instanceof CalnevanMessageOutCollectionHandler collectionHandler) {
            messages = collectionHandler.handle().orElse(List.of());
        } else if (response instanceof CalnevanMessageOut messageOut) {
            messages = List.of(messageOut);
        }
        // Messages without a CalnevanMessage are dropped before the host is looked up. Without a
        // host connection, each remaining message is only logged as unsendable and is not queued.
        messages.stream().filter(messageOut -> messageOut.calnevanMessage().isPresent()).forEach(messageOut -> hubService
            .hostConnection().ifPresentOrElse(
                hostConnection -> sendAndLogReceivedAndSent(upstreamConnectionAdapter, hostConnection, messageOut, bag, LOGGER),
                () -> LOGGER.warn("no connection to host - we can not send {}!", messageOut.messageType())));
    }
}
