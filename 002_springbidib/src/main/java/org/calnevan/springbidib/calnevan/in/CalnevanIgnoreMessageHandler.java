/*
 * Consumes the bags routed to be ignored and logs their type and connection hash code at debug
 * level. Nothing is answered or passed on.
 */
package org.calnevan.springbidib.calnevan.in;

import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

/**
 * Drops the bags routed to IgnoreMessage.
 */
public class CalnevanIgnoreMessageHandler implements MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanIgnoreMessageHandler.class);

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // Payloads that are not bags are dropped without any log line.
        if (message.getPayload() instanceof CalnevanBag bag) {
            LOGGER.debug("we ignore message {} - {}", bag.messageType(), bag.connection().hashCode());
        }
    }
}
