/*
 * Sits at the end of the UnknownMessage route. Each bag payload is logged as a warning with its
 * type, raw bytes and connection hash code, then dropped; payloads of any other type are dropped
 * without a log.
 */
package org.calnevan.springbidib.calnevan.in;

import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

/**
 * Drops the bags routed to UnknownMessage and logs them.
 */
public class CalnevanUnknownMessageHandler implements MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanUnknownMessageHandler.class);

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        if (message.getPayload() instanceof CalnevanBag bag) {
            // The connection is logged only by its hash code, not by its id text.
            LOGGER.warn("got unknown message {} [{}] - we ignore it! - {}", bag.messageType(),
                CalnevanByteUtils.formatHexWithDash(bag.message().input()), bag.connection().hashCode());
        }
    }
}
