/*
 * Sends a local message over a channel and blocks until a reply arrives or the timeout passes. The
 * reply is returned only when its payload is a present Optional holding a local message; every
 * other outcome gives an empty Optional.
 */
package org.calnevan.springbidib.local;

import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/** defines default behaviour for sending local messages through a gateway */
public class CalnevanLocalGatewayMessageSender {
    
    /**
     * A new MessagingTemplate is built on each call and bound to the given channel, so the timeout
     * set here applies to this one send only.
     */
    public Optional<CalnevanLocalSimpleMessage> sendAndReply(Logger logger, MessageChannel localChannel, int receiveTimeoutSec, CalnevanLocalSimpleMessage localMessage){
        logger.info("send localgateway message and wait {} seconds for reply: {}", receiveTimeoutSec, localMessage);
        MessagingTemplate template = new MessagingTemplate(localChannel);
        // the template expects milliseconds
        template.setReceiveTimeout(receiveTimeoutSec * 1000L);
        Message<?> receiveMsg = template.sendAndReceive(MessageBuilder.withPayload(localMessage).build());
        // A null reply (no answer within the timeout) or a payload that is not an Optional falls
        // through to the empty result; the inner check also rejects empty Optionals and any other
        // content type.
        if(receiveMsg != null && receiveMsg.getPayload() instanceof Optional<?> payload){
            if(payload != null && payload.isPresent() && payload.get() instanceof CalnevanLocalSimpleMessage){
                logger.info("received localgateway: {}", payload.get());
                @SuppressWarnings("unchecked")
                Optional<CalnevanLocalSimpleMessage> result = (Optional<CalnevanLocalSimpleMessage>) receiveMsg.getPayload();
                return result;
            }
        }
        return Optional.empty();
    }
}
