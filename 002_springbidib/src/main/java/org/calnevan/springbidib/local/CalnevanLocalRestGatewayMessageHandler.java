package org.calnevan.springbidib.local;

import java.util.Optional;

import org.calnevan.springbidib.rest.CalnevanRestQuote;

/** an handler for handling local gateway messages that come in from a rest controller */
public interface CalnevanLocalRestGatewayMessageHandler {
    /**
     * An empty Optional signals there is no quote to return to the rest caller.
     */
    Optional<CalnevanRestQuote> handleLocalGatewayMessage(CalnevanLocalSimpleMessage message);
}
