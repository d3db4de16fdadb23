package org.calnevan.springbidib.entities;

/**
 * A BiDiB feature: its number and value.
 */
public record CalnevanFeature(byte number, byte value) {
}
