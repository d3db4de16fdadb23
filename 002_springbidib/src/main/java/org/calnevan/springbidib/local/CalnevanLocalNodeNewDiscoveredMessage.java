/*
 * Local message record holding a key, host name, host address and port.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalNodeNewDiscoveredMessage(String key, String hostName, String hostAddress, int port)
    implements CalnevanLocalSimpleMessage {
}
