/*
 * Routes a NODE_AVAILABLE message to pairing and validates it, but its response is a resolver with
 * nothing to do.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanNothingToDoMessageResolver;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanNodeAvailableValidator;

/**
 * It holds only the connection and the message, because its resolver needs no services.
 */
public record NetCalnevanNodeAvailableBag(String connection, CalnevanMessage message) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// Validation still runs on the message even though no reply follows.
		return new NetCalnevanNodeAvailableValidator().validate(message);
	}

	@Override
	public CalnevanStateResolver response() {
		// A new no-op resolver is created on each call, and it is given none of the bag's data.
		return new CalnevanNothingToDoMessageResolver();
	}

	@Override
	public String messageType() {
		return "NODE_AVAILABLE";
	}

}
