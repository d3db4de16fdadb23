/*
 * Wraps a message whose type or link subtype the bag factories have no case for. It takes the
 * unknown-message route, never passes validation, and answers with a
 * CalnevanNothingToDoMessageResolver.
 */
package org.calnevan.broker.calnevan.in;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanNothingToDoMessageResolver;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;

public record CalnevanUnknownMessageBag(
        String connection,
        CalnevanMessage message) implements CalnevanBag {

    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UnknownMessage;
    }

    @Override
    public String messageType() {
        return "CALNEVAN_UNKNOWN_MESSAGE";
    }

    @Override
    public boolean validate() {
        // Fails for every message, whatever its content, so a bag of this kind never counts as
        // valid.
        return false;
    }

    @Override
    public CalnevanStateResolver response() {
        return new CalnevanNothingToDoMessageResolver();
    }
}
