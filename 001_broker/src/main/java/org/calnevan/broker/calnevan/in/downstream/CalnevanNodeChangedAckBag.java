/*
 * Handles an acknowledgement of a node-table change. The first data byte is read as the table
 * version and passed to the hub service. An empty CalnevanNoMessage is returned in place of a
 * reply to the sender.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanNodeChangedAckValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.CalnevanNoMessage;
import org.calnevan.springbidib.services.CalnevanHubService;

public record CalnevanNodeChangedAckBag(String connection, CalnevanMessage message, CalnevanHubService hubService)
		implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.UpstreamMessage;
	}

	@Override
	public String messageType() {
		return "NODE_CHANGED_ACK";
	}

	@Override
	public boolean validate() {
		return new CalnevanNodeChangedAckValidator().validate(message);
	}

	@Override
	public CalnevanMessageOut response() {
		final byte[] data = message.data();
		// Only data[0] is read. An empty data array makes this line throw
		// ArrayIndexOutOfBoundsException.
		final byte tabVersion = data[0];

		this.hubService.manageNodeChangedAckMessage(tabVersion);

		return new CalnevanNoMessage();
	}
}
