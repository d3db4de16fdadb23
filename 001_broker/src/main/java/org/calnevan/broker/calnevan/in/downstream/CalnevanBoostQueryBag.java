/*
 * Wraps a BOOST QUERY message so that it goes nowhere: it takes the ignore route and answers with
 * CalnevanNoMessage.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;
import org.calnevan.springbidib.calnevan.out.CalnevanNoMessage;

public record CalnevanBoostQueryBag(
        String connection,
        CalnevanMessage message) implements CalnevanBag {

    @Override
    public OutgoingRoute route() {
        // The ignore route is what keeps the message from being forwarded, since validate()
        // rejects nothing.
        return OutgoingRoute.IgnoreMessage;
    }

    @Override
    public String messageType() {
        return "BOOST_QUERY";
    }

    @Override
    public boolean validate() {
        // always accepted; these messages are ignored by their route
        return true;
    }

    @Override
    public CalnevanMessageResponse response() {
        // No reply message is built for the query.
        return new CalnevanNoMessage();
    }

}
