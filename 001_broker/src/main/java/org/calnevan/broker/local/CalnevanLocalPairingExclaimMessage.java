/*
 * Record combining a Topic constant with an int pairingWaitTimeoutSec; it keeps the default record
 * toString.
 */
package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalPairingExclaimMessage(Topic topic, int pairingWaitTimeoutSec) implements CalnevanLocalSimpleMessage {

	/**
	 * Indicate a single pairing topic.
	 *
	 */
	public enum Topic {
		ALERT, ATTENTION, SMOOTH, ON, OFF
	}
}
