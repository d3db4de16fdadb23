package org.calnevan.springbidib.calnevan.in.bag;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.springframework.messaging.MessageChannel;

/**
 * A received message together with its connection and the knowledge how to validate and answer it.
 */
public interface CalnevanBag {

    String connection();

    CalnevanMessage message();

    OutgoingRoute route();

    String messageType();

    boolean validate();

    CalnevanMessageResponse response();

    default void preAction(MessageChannel outboundChannel) {
        // nothing to do as default
    }

    default void postAction(MessageChannel outboundChannel) {
        // nothing to do as default
    }
}
