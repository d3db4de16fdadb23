/*
 * Wraps a BOOST OFF message on the downstream route. Validation is delegated to a new
 * CalnevanBoostOffValidator, and response() either suppresses the message or returns a
 * CalnevanBroadcastHandler that copies it to each local subaddress known to nodeTabService.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.handler.CalnevanBroadcastHandler;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanBoostOffValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanNoMessage;

public record CalnevanBoostOffBag(
        String connection,
        CalnevanMessage message,
        CalnevanNodeTabService nodeTabService) implements CalnevanBag {

    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.DownstreamMessage;
    }

    @Override
    public String messageType() {
        return "BOOST_OFF";
    }

    @Override
    public boolean validate() {
        return new CalnevanBoostOffValidator().validate(message());
    }

    @Override
    public CalnevanMessageResponse response() {
        // a BOOST OFF with first data byte 1 is not broadcast
        if (message.data()[0] == 1) {
            return new CalnevanNoMessage();
        }
        return new CalnevanBroadcastHandler(message, nodeTabService);
    }

}
