/*
 * Record tying a guest entry id to a Spring MessageChannel and a connection handler.
 */
package org.calnevan.broker.local;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.springframework.messaging.MessageChannel;

public record CalnevanLocalGuestEntryConnectMessage(String guestEntryId, MessageChannel dynamicChannel,
        NetCalnevanConnectionHandler connectionHandler) implements CalnevanLocalSimpleMessage {

    @Override
    public String toString() {
        // Hashes only the id, which must be non-null; channel and handler print via their own
        // toString, null as "null", giving ...[GuestEntry=<hash>[Channel=<c>[Handler=<h>].
        StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[GuestEntry=")
                .append(guestEntryId.hashCode()).append("[Channel=").append(dynamicChannel).append("[Handler=")
                .append(connectionHandler).append("]");
        return builder.toString();
    }
}
