/*
 * Local message record carrying one connection string. Its toString prints the string's hash code,
 * not its text.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalTcpConnectionCloseRequestMessage(String connection)
    implements CalnevanLocalSimpleMessage {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName())
            .append("[connection=").append(connection.hashCode())
            .append("]");
        return builder.toString();
    }
}
