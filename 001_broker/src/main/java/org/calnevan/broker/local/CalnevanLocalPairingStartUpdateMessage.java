package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

/**
 * Indication that a new pairing process is to be handled in order to update the local pairing information.
 *
 */
public record CalnevanLocalPairingStartUpdateMessage(String connection) implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		// Prints only the connection's hash code; a null connection throws NullPointerException.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connection=")
				.append(connection.hashCode()).append("]");
		return builder.toString();
	}
}
