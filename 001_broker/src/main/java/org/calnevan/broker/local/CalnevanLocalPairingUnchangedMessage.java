package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

/**
 * A message which communicates that the pairing information doesn't change anymore.
 *
 */
public record CalnevanLocalPairingUnchangedMessage() implements CalnevanLocalSimpleMessage {
}
