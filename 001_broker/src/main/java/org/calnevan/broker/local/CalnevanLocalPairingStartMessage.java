/*
 * Record pairing a connection string with an int pairingWaitTimeoutSec.
 */
package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

/**
 * Indication that a new pairing process is to be handled.
 *
 */
public record CalnevanLocalPairingStartMessage(String connection, int pairingWaitTimeoutSec) implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		// Shows the connection only as its hash code but the timeout as is, e.g.
		// connection=<hash>, pairingWaitTimeoutSec=30.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connection=")
				.append(connection.hashCode()).append(", pairingWaitTimeoutSec=").append(pairingWaitTimeoutSec).append("]");
		return builder.toString();
	}
}
