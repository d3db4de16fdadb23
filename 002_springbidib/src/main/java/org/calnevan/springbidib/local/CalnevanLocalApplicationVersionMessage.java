/*
 * Local message record that carries a single version string value.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalApplicationVersionMessage(String version) implements CalnevanLocalSimpleMessage {
}
