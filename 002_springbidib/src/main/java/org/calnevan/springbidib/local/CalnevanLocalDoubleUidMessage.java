/*
 * Local message record that carries a single doubleUid string value.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalDoubleUidMessage(String doubleUid) implements CalnevanLocalSimpleMessage {
}
