/*
 * Replies to a unique-id request with this node's own UID. The descriptor service holds the UID as
 * a hex string, which is parsed into bytes before it is placed in the upstream reply.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysGetUniqueIdValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysUniqueIdMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;

public record CalnevanSysGetUniqueIdBag(String connection,
		CalnevanMessage message,
		CalnevanDescriptorService descriptorService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_GET_UNIQUE_ID";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysGetUniqueIdValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		final String uid = descriptorService.ownUid();
		// ownUid() is read and parsed again on each request, so any change to the descriptor's UID
		// string shows in the next reply.
		return new CalnevanSysUniqueIdMessage(message.msgAddr(), CalnevanByteUtils.parseHex(uid));
	}
}
