/*
 * Record mapping connection strings to NetCalnevanState values, sent as one local simple message.
 */
package org.calnevan.broker.local;

import java.util.Map;
import java.util.stream.Collectors;

import org.calnevan.broker.calnevan.state.NetCalnevanState;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalPairingWantedMessage(Map<String, NetCalnevanState> connectionStates) implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		// Each entry becomes keyHash=state, joined by ", ": one key hashing to 42 gives
		// connectionStates={42=<state>}, and an empty map gives {}; the entry order follows the
		// map's iteration order.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connectionStates={")
				.append(connectionStates.entrySet().stream()
						.map(entry -> String.valueOf(entry.getKey().hashCode()) + "=" + String.valueOf(entry.getValue()))
						.collect(Collectors.joining(", ")))
				.append("}]");
		return builder.toString();
	}
}
