/*
 * Local message record that carries a single int local address.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalSysEnabledMessage(int localAddress) implements CalnevanLocalSimpleMessage {
}
