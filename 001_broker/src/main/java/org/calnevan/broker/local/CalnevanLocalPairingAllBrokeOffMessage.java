/*
 * Field-less record: its instances carry no data, and all of them compare equal.
 */
package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalPairingAllBrokeOffMessage() implements CalnevanLocalSimpleMessage {
}
