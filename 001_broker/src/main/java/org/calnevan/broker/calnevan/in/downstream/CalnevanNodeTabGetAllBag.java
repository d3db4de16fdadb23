/*
 * Answers a request for the whole node table with the entry count only. Entries are then fetched
 * one by one through NODETAB_GETNEXT requests, which call nextNodeTabEntry() on the same service,
 * so this request comes before that sequence.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanNodeTabGetAllValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanNodeTabCountMessage;

public record CalnevanNodeTabGetAllBag(String connection, CalnevanMessage message, CalnevanNodeTabService nodeTabService)
		implements CalnevanBag {
	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "NODETAB_GETALL";
	}

	@Override
	public boolean validate() {
		return new CalnevanNodeTabGetAllValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		// reloadIterator() is called for its side effect on the service's table walk. The count
		// sent in the reply comes from the object it returns and is held in a single byte.
		final byte count = this.nodeTabService.reloadIterator().count();
		return new CalnevanNodeTabCountMessage(message.msgAddr(), count);
	}
}
