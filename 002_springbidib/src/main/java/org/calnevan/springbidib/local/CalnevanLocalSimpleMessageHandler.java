package org.calnevan.springbidib.local;

/** an handler for handling local gateway messages that are not supposed 
 *  to return any result */
public interface CalnevanLocalSimpleMessageHandler {
    /**
     * Fire and forget: handles one local message and returns nothing.
     */
    void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage);
}
