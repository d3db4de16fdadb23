/*
 * Handles a system-disable message in two steps. First the hub service is told about it, with the
 * sender's address. Then the same message is handed to a broadcast handler built with the node
 * table for downstream forwarding. No direct reply is produced, and the returned handler is the
 * whole response.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.handler.CalnevanBroadcastHandler;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysDisableValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.services.CalnevanHubService;

public record CalnevanSysDisableBag(
		String connection,
		CalnevanMessage message,
		CalnevanNodeTabService nodeTabService,
		CalnevanHubService hubService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.DownstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_DISABLE";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysDisableValidator().validate(message);
	}

	@Override
	public CalnevanMessageOutCollectionHandler response() {
		// The hub call runs before the handler is created, so the hub service has seen the disable
		// before any forwarding object exists.
		hubService.manageSysDisableMessage(message.msgAddr());
		return new CalnevanBroadcastHandler(this.message, this.nodeTabService);
	}
}
