package org.calnevan.broker.primarykeys;

/**
 * Primary key 4 tuple discoveryKey, host, port, address.
 */
public record CalnevanKeyHostAddressPortKey(String discoveryKey, String host, int port, String address) {
}
