/*
 * Record holding a list of CalnevanDescriptor2 participants and printing it with the default
 * record toString.
 */
package org.calnevan.broker.local;

import java.util.List;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalPairingDeletionWantedMessage(List<CalnevanDescriptor2> participants) implements CalnevanLocalSimpleMessage {
}
