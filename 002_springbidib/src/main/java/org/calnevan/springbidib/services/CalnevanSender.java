/*
 * Default methods that log an outgoing CalnevanMessageOut at debug level and then pass it on,
 * either to a Spring MessageChannel reusing the incoming message's headers or to a
 * CalnevanConnectionAdapter by connection id. Log lines identify a connection by the hash code of
 * its id string and format messages through CalnevanRemoteContentUtils. Formatting happens only
 * when debug is enabled, while the send always happens.
 */
package org.calnevan.springbidib.services;

import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;
import org.slf4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Utility to send a message and log it if needed
 */
public interface CalnevanSender {

    default void respondAndLog(final MessageChannel outboundChannel, final CalnevanMessageOut response, final Message<?> message, final Logger logger) {
        MessageHeaders headers = message.getHeaders();
        // The id is read from the ip_connectionId header and used only inside the debug branch.
        String outConnection = (String) headers.get("ip_connectionId");
        if (logger.isDebugEnabled()) {
            String outConnectionId = String.valueOf(outConnection.hashCode());
            // A response without a CalnevanMessage is still sent but is not logged.
            response.calnevanMessage().ifPresent(msg -> logger.debug("send {}", CalnevanRemoteContentUtils.formatCalnevanMessage(msg, response.messageType(), outConnectionId, false)));
        }
        // The response message carries the inbound headers, including ip_connectionId.
        outboundChannel.send(MessageBuilder.createMessage(response, headers));
    }
    
    default void sendAndLog(final CalnevanConnectionAdapter connectionAdapter, final String outConnection, final CalnevanMessageOut response, final Logger logger) {
        if (logger.isDebugEnabled()) {
            String outConnectionId = String.valueOf(outConnection.hashCode());
            response.calnevanMessage().ifPresent(msg -> logger.debug("send {}", CalnevanRemoteContentUtils.formatCalnevanMessage(msg, response.messageType(), outConnectionId, false)));
        }
        connectionAdapter.send(outConnection, response);
    }
    
    /// Working with Bag type
    
    default void sendAndLogReceivedAndSent(final CalnevanConnectionAdapter connectionAdapter, final String outConnection, final CalnevanMessageOut response, final CalnevanBag bag, final Logger logger) {
        if (logger.isDebugEnabled()) {
            String outConnectionId = String.valueOf(outConnection.hashCode());
            String bagConnectionId = String.valueOf(bag.connection().hashCode());
            // The received message is logged with its sequence number and the response without it,
            // each tagged with its own connection's hash.
            logger.debug("received {}", CalnevanRemoteContentUtils.formatCalnevanMessage(bag.message(), bag.messageType(), bagConnectionId, true));
            response.calnevanMessage().ifPresent(msg -> logger.debug("send {}", CalnevanRemoteContentUtils.formatCalnevanMessage(msg, response.messageType(), outConnectionId, false)));
        }
        connectionAdapter.send(outConnection, response);
    }

}
