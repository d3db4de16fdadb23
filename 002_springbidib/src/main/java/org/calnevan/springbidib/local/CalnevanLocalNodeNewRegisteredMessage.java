/*
 * Local message record wrapping one node table entry as its payload.
 */
package org.calnevan.springbidib.local;

import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;

public record CalnevanLocalNodeNewRegisteredMessage(CalnevanNodeTabEntry node) implements CalnevanLocalSimpleMessage {
}
