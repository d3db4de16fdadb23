/*
 * Handles a local pong by checking it and answering with a no-message object. It does no
 * node-table lookup and has no effect on any service.
 */
package org.calnevan.broker.calnevan.in.upstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream.CalnevanLocalPongValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.CalnevanNoMessage;

public record CalnevanLocalPongBag(String connection, CalnevanMessage message) implements CalnevanBag {
    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        return "LOCAL_PONG";
    }

    @Override
    public boolean validate() {
        return new CalnevanLocalPongValidator().validate(message);
    }

    @Override
    public CalnevanMessageOut response() {
        // Unlike the generic bag, the pong is not copied into a forwarded message; the reply is a
        // CalnevanNoMessage.
        return new CalnevanNoMessage();
    }
}
