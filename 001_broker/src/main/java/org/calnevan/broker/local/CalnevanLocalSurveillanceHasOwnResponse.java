/*
 * Record pairing a connection string with a boolean hasSurveillance answer.
 */
package org.calnevan.broker.local;

import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalSurveillanceHasOwnResponse(String connection, boolean hasSurveillance)
		implements CalnevanLocalSimpleMessage {

	@Override
	public String toString() {
		// Only the connection is hashed, e.g. connection=<hash>, hasSurveillance=true; a null
		// connection throws.
		StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[connection=")
				.append(connection.hashCode()).append(", hasSurveillance=").append(hasSurveillance)
				.append("]");
		return builder.toString();
	}
}
