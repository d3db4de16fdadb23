/*
 * Bag for messages that need no handling. Validation always passes, the route is IgnoreMessage and
 * the response is an empty CalnevanNoMessage, so nothing goes back to the sender.
 */
package org.calnevan.springbidib.calnevan.in.bag;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.out.CalnevanNoMessage;

public record CalnevanIgnoreBag(String connection, CalnevanMessage message, String messageType) implements CalnevanBag {

    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.IgnoreMessage;
    }

    @Override
    public boolean validate() {
        // always accepted; these messages are ignored by their route
        return true;
    }

    @Override
    public CalnevanMessageResponse response() {
        return new CalnevanNoMessage();
    }
}
