/*
 * Record holding an Optional connection string, printed by its hash code or as <empty> when
 * absent.
 */
package org.calnevan.broker.local;

import java.util.Optional;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

/**
 * Indicates that the connection with the surveillant has changed.
 *
 */
public record CalnevanLocalSurveillanceChangedMessage(Optional<String> connection) implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connectionWithSurveillant=");
		// An empty Optional gives ...[connectionWithSurveillant=<empty>}], and a connection
		// hashing to 5 gives ...=5}].
		connection.ifPresentOrElse(
				conn -> builder.append(conn != null ? Integer.valueOf(conn.hashCode()) : "<null>"),
				() -> builder.append("<empty>"));
		builder.append("}]");
		return builder.toString();
	}
}
