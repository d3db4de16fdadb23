/*
 * Wraps a message that is passed on as raw data. It is routed as RawMessage and labelled "RAW".
 * Its response is a resolver that signals nothing to do, so this bag produces no reply of its own.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanNothingToDoMessageResolver;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;

public record CalnevanRawMessageBag(String connection, CalnevanMessage message) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.RawMessage;
	}

	@Override
	public String messageType() {
		return "RAW";
	}

	@Override
	public boolean validate() {
		// Raw messages are valid anytime
		return true;
	}

	@Override
	public CalnevanStateResolver response() {
		// No data bytes are read here, so any payload, including an empty one, reaches this point
		// without index errors.
		return new CalnevanNothingToDoMessageResolver();
	}
}
