package org.calnevan.springbidib.calnevan.out.calnevan;

/**
 * Marker for messages that get their message number from the outbound transformer.
 */
public interface CalnevanNumerableMessage {
}
