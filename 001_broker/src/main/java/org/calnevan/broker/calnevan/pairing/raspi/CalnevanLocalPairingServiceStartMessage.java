/*
 * Empty local message that makes the Raspberry Pi pairing service set up its connector.
 */
package org.calnevan.broker.calnevan.pairing.raspi;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalPairingServiceStartMessage() implements CalnevanLocalSimpleMessage {

}
