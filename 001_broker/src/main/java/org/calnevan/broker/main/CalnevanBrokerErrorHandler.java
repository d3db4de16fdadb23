package org.calnevan.broker.main;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

public class CalnevanBrokerErrorHandler implements MessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanBrokerErrorHandler.class);

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        LOGGER.error("got error message {}", message);
    }

}
