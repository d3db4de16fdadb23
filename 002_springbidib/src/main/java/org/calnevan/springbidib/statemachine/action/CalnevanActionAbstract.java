/*
 * Base for actions that send an outgoing message to a channel with the connection id attached as
 * the ip_connectionId header. A missing channel or a send failure is logged and never thrown to
 * the caller.
 */
package org.calnevan.springbidib.statemachine.action;

import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

public abstract class CalnevanActionAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanActionAbstract.class);

    public void send(MessageChannel outChannel, CalnevanMessageOut message, String connection) {
        // A null channel skips sending; connection must not be null, since its hashCode is logged
        // on every path.
        if (outChannel != null) {
            try {
                LOGGER.debug("send {} - {}", this.getClass().getSimpleName(), connection.hashCode());
                outChannel.send(MessageBuilder.withPayload(message).setHeader("ip_connectionId", connection).build());
            } catch (Exception e) {
                LOGGER.error("error sending message with channel {} - {} - {}", outChannel.toString(), connection.hashCode(), e.getLocalizedMessage());
            }
        } else {
            LOGGER.error("outchannel missing for {} - we ignore sending! - {}", this, connection.hashCode());
        }
    }
}
