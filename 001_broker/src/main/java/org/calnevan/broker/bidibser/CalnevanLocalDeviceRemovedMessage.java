/*
 * Local simple message that carries only a removed device, without any context.
 */
package org.calnevan.broker.bidibser;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalDeviceRemovedMessage(CalnevanDevice device) implements CalnevanLocalSimpleMessage {}
