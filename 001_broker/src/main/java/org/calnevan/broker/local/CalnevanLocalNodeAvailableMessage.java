/*
 * Record naming the connections of available nodes, plus a criterion whose one constant is SKIP.
 */
package org.calnevan.broker.local;

import java.util.List;
import java.util.stream.Collectors;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalNodeAvailableMessage(List<String> connections, Available criterion)
		implements CalnevanLocalSimpleMessage {

	public enum Available {
		SKIP // skip check for already available nodes
	}

	@Override
	public String toString() {
		// Each connection prints as its hash code, joined by ", ": hashes 7 and 9 give
		// connections=[7, 9], and an empty list gives [].
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connections=[").append(connections.stream()
				.map(connection -> String.valueOf(connection.hashCode())).collect(Collectors.joining(", ")))
				.append("], criterion=").append(criterion).append("]");
		return builder.toString();
	}
}
