/*
 * Answers a magic-value request. It first notifies the hub service with the sender's address. It
 * then replies upstream with a magic message carrying the constant CalnevanMessageUtils.MAGIC. The
 * reply value is fixed and does not depend on anything the hub service returns.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysGetMagicValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysMagicMessage;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public record CalnevanSysGetMagicBag(String connection, CalnevanMessage message, CalnevanHubService hubService)
		implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_GET_MAGIC";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysGetMagicValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		// The hub call comes first, but its result is not used; the reply below is built the same
		// way whatever it does.
		hubService.manageSysGetMagicMessage(message.msgAddr());
		return new CalnevanSysMagicMessage(message.msgAddr(), CalnevanMessageUtils.MAGIC);
	}
}
