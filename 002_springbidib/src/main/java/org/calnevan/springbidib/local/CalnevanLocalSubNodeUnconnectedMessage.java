/*
 * Local message record pairing a connection string with a uid. Its text form shows the connection
 * only as a hash code.
 */
package org.calnevan.springbidib.local;

public record CalnevanLocalSubNodeUnconnectedMessage(String connection, String uid)
    implements CalnevanLocalSimpleMessage {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName())
            .append("[connection=").append(connection.hashCode())
            .append("[uid=").append(uid)
            .append("]");
        return builder.toString();
    }
}
