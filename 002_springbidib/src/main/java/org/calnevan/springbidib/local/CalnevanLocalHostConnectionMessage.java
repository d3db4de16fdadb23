/*
 * Local message record holding an optional connection string whose text form never prints the
 * connection value itself.
 */
package org.calnevan.springbidib.local;

import java.util.Optional;

public record CalnevanLocalHostConnectionMessage(Optional<String> connection) implements CalnevanLocalSimpleMessage {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName() + "[connection=");
        // A present connection prints as its hash code, and an absent one prints as
        // Optional.empty.
        connection.ifPresentOrElse((String conn) -> {
            builder.append(conn.hashCode());
        }, () -> {
            builder.append(connection);
        });
        builder.append("]");
        return builder.toString();
    }
}
