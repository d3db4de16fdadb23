/*
 * Stand-in for the outside library org.calnevan.jbidibc (no registry serves it): the members this project calls.
 */
package org.calnevan.jbidibc.messages;

/**
 * Provides message sequence numbers; the project passes it on only.
 */
public interface SequenceNumberProvider {
}
