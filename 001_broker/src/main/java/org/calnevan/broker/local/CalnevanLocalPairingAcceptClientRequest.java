package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

/**
 * A message which communicates that a remote peer would be accepted. The local node starts with responding the remote
 * peer's logon message from this connection.
 *
 */
public record CalnevanLocalPairingAcceptClientRequest(String connection, int pairingWaitTimeoutSec) implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		// Only the connection's hash code is printed; pairingWaitTimeoutSec is left out of this
		// text, and a null connection throws.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connection=")
				.append(connection.hashCode()).append("]");
		return builder.toString();
	}
}
