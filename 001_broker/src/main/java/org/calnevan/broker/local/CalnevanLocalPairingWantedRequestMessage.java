/*
 * Record carrying a single connection string as a local simple message.
 */
package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalPairingWantedRequestMessage(String connection) implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		// Prints the connection's hash code, not the connection itself, and needs it non-null.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connection=")
				.append(connection.hashCode()).append("]");
		return builder.toString();
	}
}
