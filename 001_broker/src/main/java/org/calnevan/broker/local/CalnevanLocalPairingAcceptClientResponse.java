package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

/**
 * A message which communicates whether a remote peer would be accepted. The local node responds a logon message to this
 * connection.
 *
 */
public record CalnevanLocalPairingAcceptClientResponse(String connection, boolean acceptClient) implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		// The connection appears only as its hash code, and acceptClient prints as true or false.
		// A null connection throws NullPointerException.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connection=")
				.append(connection.hashCode()).append(", acceptClient=").append(acceptClient).append("]");
		return builder.toString();
	}
}
