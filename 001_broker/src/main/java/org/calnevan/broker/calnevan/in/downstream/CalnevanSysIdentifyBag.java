/*
 * Handles an identify request. The first data byte is the requested identify state; it is handed
 * to the hub service and then echoed back upstream in an identify-state reply. The reply repeats
 * the requested byte rather than reading any state back from the hub service.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysIdentifyValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysIdentifyStateMessage;
import org.calnevan.springbidib.services.CalnevanHubService;

public record CalnevanSysIdentifyBag(String connection, CalnevanMessage message, CalnevanHubService hubService)
		implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_IDENTIFY";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysIdentifyValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		final byte[] data = message.data();
		final byte stateAsByte = data[0];

		// The hub is updated before the reply is built, so the echoed byte is the one just passed
		// to the hub. An empty data array would already have thrown at data[0].
		hubService.manageSysIdentifyMessage(stateAsByte);
		return new CalnevanSysIdentifyStateMessage(message.msgAddr(), stateAsByte);
	}
}
