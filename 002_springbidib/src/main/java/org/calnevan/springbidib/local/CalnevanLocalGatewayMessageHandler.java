package org.calnevan.springbidib.local;

import java.util.Optional;

/** an handler for handling any local gateway message */
public interface CalnevanLocalGatewayMessageHandler {
    /**
     * The reply must be an Optional holding a local message. CalnevanLocalGatewayMessageSender
     * turns any other reply into empty.
     */
    Optional<?> handleAndReplyLocalGatewayMessage(CalnevanLocalSimpleMessage message);
}
