/*
 * Takes messages from an error channel and only logs them at error level. Nothing is rethrown or
 * forwarded, so handling of the failed message ends here.
 */
package org.calnevan.springbidib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

public class CalnevanErrorHandler implements MessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanErrorHandler.class);

    private final MessageChannel localSimpleChannel;

    public CalnevanErrorHandler(MessageChannel localSimpleChannel) {
        this.localSimpleChannel = localSimpleChannel;
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // The log line holds the whole message, including its payload and headers.
        LOGGER.error("got error message {}", message);
    }

}
