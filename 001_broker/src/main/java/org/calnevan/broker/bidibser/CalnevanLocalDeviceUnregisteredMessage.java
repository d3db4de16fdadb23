/*
 * Carries a context that the raw message handler deactivates, or whose queued reservation it
 * drops.
 */
package org.calnevan.broker.bidibser;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalDeviceUnregisteredMessage(CalnevanDeviceContext deviceContext) implements CalnevanLocalSimpleMessage {
}
