/*
 * Carries the context of the device the raw message handler has just stopped using.
 */
package org.calnevan.broker.bidibser;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalDeviceDeactivatedMessage(CalnevanDeviceContext deviceContext) implements CalnevanLocalSimpleMessage {
}
