/*
 * Forwards a message of any type upstream without checking it. The reply copies the message with
 * its address replaced by the expanded form that the node table returns for this connection.
 */
package org.calnevan.broker.calnevan.in.upstream;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;

public record CalnevanGenericUpstreamMessageBag(String connection, CalnevanMessage message,
                                              CalnevanNodeTabService nodeTabService) implements CalnevanBag {
    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        // The type name comes from the raw input bytes, not a fixed string, because this bag
        // handles many message types.
        return CalnevanRemoteContentUtils.messageType(message().input());
    }

    @Override
    public boolean validate() {
        // No check is made, so every message that reaches this bag passes validation.
        return true;
    }

    @Override
    public CalnevanMessageOut response() {
        // The expansion depends on the connection, so the same short address can expand
        // differently on different links.
        byte[] expandedMsgAddr = nodeTabService.expandMsgAddr(connection, message.msgAddr());

        return CalnevanRemoteContentUtils.createGenericMessage(message, expandedMsgAddr);
    }
}
