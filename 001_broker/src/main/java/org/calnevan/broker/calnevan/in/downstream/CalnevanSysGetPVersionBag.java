/*
 * Replies to a protocol-version request with the version string from the descriptor service,
 * converted to little-endian bytes by CalnevanMessageUtils. When the descriptor holds no version,
 * the string "0.9" is used instead, so a version reply is sent either way.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanSysGetPVersionValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysPVersionMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public record CalnevanSysGetPVersionBag(String connection, CalnevanMessage message,
		CalnevanDescriptorService descriptorService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "SYS_GET_P_VERSION";
	}

	@Override
	public boolean validate() {
		return new CalnevanSysGetPVersionValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		// With an empty Optional the fallback string takes the stored value's place. The
		// conversion below treats both sources the same way, so the fallback must be in the same
		// string form.
		final String pVersion = descriptorService.ownPVersion().orElse("0.9");

		return new CalnevanSysPVersionMessage(message.msgAddr(), CalnevanMessageUtils.pVersionAsLittleEndian(pVersion));
	}
}
