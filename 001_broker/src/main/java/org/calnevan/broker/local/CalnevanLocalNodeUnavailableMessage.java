/*
 * Record pairing one connection with an Unavailable criterion, NOTIFY or SKIP.
 */
package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalNodeUnavailableMessage(String connection, Unavailable criterion)
		implements CalnevanLocalSimpleMessage {

	public enum Unavailable {
		NOTIFY, // notify about the unavailable node
		SKIP // don't notify about the unavailable node
	}

	@Override
	public String toString() {
		// Prints the connection's hash code and the criterion's enum name; a null criterion prints
		// as null.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connection=")
				.append(connection.hashCode()).append(", criterion=").append(criterion).append("]");
		return builder.toString();
	}
}
