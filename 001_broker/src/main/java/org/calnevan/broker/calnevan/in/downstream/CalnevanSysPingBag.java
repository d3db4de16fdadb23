/*
 * Handles a system ping travelling downstream. The first data byte is copied into a pong that is
 * sent upstream right away through the hub service. The original ping is then returned inside a
 * broadcast handler built with the node table, so it can be forwarded downstream. The pong is sent
 * before the handler exists, so it goes out regardless of what the handler later does.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.handler.CalnevanBroadcastHandler;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysPingValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysPongMessage;
import org.calnevan.springbidib.services.CalnevanHubService;

public record CalnevanSysPingBag(String connection,
		CalnevanMessage message,
		CalnevanNodeTabService nodeTabService,
		CalnevanHubService hubService)
		implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.DownstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_PING";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysPingValidator().validate(message);
	}

	@Override
	public CalnevanMessageOutCollectionHandler response() {
		final byte[] data = message.data();
		// data[0] is copied unchanged into the pong. An empty data array would throw
		// ArrayIndexOutOfBoundsException here, before any forwarding is set up.
		hubService.sendUpstream(new CalnevanSysPongMessage(message.msgAddr(), data[0]));

		return new CalnevanBroadcastHandler(message, nodeTabService);
	}
}
