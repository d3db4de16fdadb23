/*
 * Default method that logs a local message at debug level and sends it on the given channel
 * without waiting for a reply. The boolean result of send is ignored.
 */
package org.calnevan.springbidib.local;

import org.slf4j.Logger;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;

public interface CalnevanLocalSimpleMessageSender {
    
    default void sendLocalSimpleMessage(Logger logger, MessageChannel localChannel, CalnevanLocalSimpleMessage localMessage) {
        logger.debug("send localmessage {}", localMessage);
        localChannel.send(MessageBuilder.withPayload(localMessage).build());
    }
}
