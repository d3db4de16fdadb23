/*
 * Local message record that carries a single int local address.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalSysDisabledMessage(int localAddress) implements CalnevanLocalSimpleMessage {
}
