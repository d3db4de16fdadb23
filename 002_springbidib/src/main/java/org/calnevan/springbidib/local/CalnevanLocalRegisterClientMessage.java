/*
 * Local message record wrapping one CalnevanDescriptor2 object as its payload.
 */
package org.calnevan.springbidib.local;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;

public record CalnevanLocalRegisterClientMessage(CalnevanDescriptor2 descriptor) implements CalnevanLocalSimpleMessage {
}
