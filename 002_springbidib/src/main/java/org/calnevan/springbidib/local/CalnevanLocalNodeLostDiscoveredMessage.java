/*
 * Local message record that carries a single key string value.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalNodeLostDiscoveredMessage(String key) implements CalnevanLocalSimpleMessage {
}
