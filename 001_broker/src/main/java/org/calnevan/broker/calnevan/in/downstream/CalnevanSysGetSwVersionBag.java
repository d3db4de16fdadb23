/*
 * Replies to a software-version request with the bytes the hub service reports as its application
 * version, addressed back to the sender. No request data is read, so the reply depends only on the
 * hub service.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysGetSwVersionValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysSwVersionMessage;
import org.calnevan.springbidib.services.CalnevanHubService;

public record CalnevanSysGetSwVersionBag(String connection, CalnevanMessage message, CalnevanHubService hubService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_GET_SW_VERSION";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysGetSwVersionValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		// The array goes into the reply exactly as returned. Its length and layout are set by the
		// hub service, not by this bag.
		final byte[] version = hubService.applicationVersion();

		return new CalnevanSysSwVersionMessage(message.msgAddr(), version);
	}
}
