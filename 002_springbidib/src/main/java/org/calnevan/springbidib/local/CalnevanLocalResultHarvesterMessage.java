/*
 * Local message record carrying a set of node table entries as a single payload.
 */
package org.calnevan.springbidib.local;

import java.util.Set;

import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;

public record CalnevanLocalResultHarvesterMessage(Set<CalnevanNodeTabEntry> nodeTab) 
    implements CalnevanLocalSimpleMessage {
}
