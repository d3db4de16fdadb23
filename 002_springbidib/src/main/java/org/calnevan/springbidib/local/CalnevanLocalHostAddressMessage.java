/*
 * Local message record that carries a single host address string.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalHostAddressMessage(String hostAddress) implements CalnevanLocalSimpleMessage {
}
