/*
 * Forwards a system-clock message downstream without answering the sender. response() wraps the
 * incoming message and the node-table service in a broadcast handler, and delivery is left to that
 * handler.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.handler.CalnevanBroadcastHandler;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysClockValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;

public record CalnevanSysClockBag(String connection,
		CalnevanMessage message,
		CalnevanNodeTabService nodeTabService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.DownstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_CLOCK";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysClockValidator().validate(message);
	}

	@Override
	public CalnevanMessageOutCollectionHandler response() {
		// No upstream reply is sent and the hub service is not called, unlike the ping, enable and
		// disable bags beside it.
		return new CalnevanBroadcastHandler(message, this.nodeTabService);
	}
}
