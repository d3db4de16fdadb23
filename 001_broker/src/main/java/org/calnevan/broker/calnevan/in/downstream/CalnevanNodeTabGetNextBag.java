/*
 * Serves one node-table entry per NODETAB_GETNEXT request by asking the node-table service for its
 * next entry. A present entry is put into wire form: its version narrowed to a byte, the local
 * part of its message address, and its UID parsed from hex into bytes. When the service has no
 * entry, a node-not-available reply carrying NODETAB_FINISHED is sent instead.
 */
package org.calnevan.broker.calnevan.in.downstream;

import java.util.Optional;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanNodeTabGetNextValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanNodeNaMessage;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanNodeTabMessage;
import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public record CalnevanNodeTabGetNextBag(String connection, CalnevanMessage message, CalnevanNodeTabService nodeTabService)
		implements CalnevanBag {
	/**
	 * Marker byte placed in the not-available reply once the service returns no further entry.
	 */
	private static final byte NODETAB_FINISHED = (byte) 0xFF;

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "NODETAB_GETNEXT";
	}

	@Override
	public boolean validate() {
		return new CalnevanNodeTabGetNextValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		Optional<CalnevanNodeTabEntry> nodeTabEntry = this.nodeTabService.nextNodeTabEntry();

		if (nodeTabEntry.isEmpty()) {
			// The reply is addressed to the requester's address, not to any entry's address.
			return new CalnevanNodeNaMessage(message.msgAddr(), NODETAB_FINISHED);
		}

		final CalnevanNodeTabEntry entry = nodeTabEntry.get();

		// Only the local part of the entry's stored address is sent, not the full address.
		final byte locAddr = CalnevanMessageUtils.local(entry.msgAddr());
		final byte[] uid = CalnevanByteUtils.parseHex(entry.uid());

		// The cast keeps only the low 8 bits of the version, so 257 would be sent as 1.
		return new CalnevanNodeTabMessage(message.msgAddr(), (byte) entry.version(), locAddr, uid);
	}
}
