/*
 * Handles a local ping travelling downstream. It answers the sender at once with a local pong sent
 * upstream through the hub service. It then returns a broadcast handler, built from the original
 * message and the node table, that forwards the ping downstream.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.handler.CalnevanBroadcastHandler;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanLocalPingValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanLocalPongMessage;
import org.calnevan.springbidib.services.CalnevanHubService;

public record CalnevanLocalPingBag(
		String connection,
		CalnevanMessage message,
		CalnevanNodeTabService nodeTabService,
		CalnevanHubService hubService
) implements CalnevanBag {
	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.DownstreamMessage;
	}

	@Override
	public String messageType() {
		return "LOCAL_PING";
	}

	@Override
	public boolean validate() {
		return new CalnevanLocalPingValidator().validate(message);
	}

	@Override
	public CalnevanMessageOutCollectionHandler response() {
		// The pong is sent as a side effect before the broadcast handler even exists, so the reply
		// does not wait on forwarding.
		this.hubService.sendUpstream(new CalnevanLocalPongMessage(message.msgAddr()));
		return new CalnevanBroadcastHandler(message, this.nodeTabService);
	}
}
