/*
 * Handles a node-new message the same way node-lost is handled. It expands the address, passes the
 * connection and the node's hex UID to the hub, and returns a copy with the expanded address. The
 * hub is told on every call to response(), so calling it twice reports the node twice.
 */
package org.calnevan.broker.calnevan.in.upstream;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;

public record CalnevanNodeNewBag(String connection, CalnevanMessage message, CalnevanNodeTabService nodeTabService,
                              CalnevanHubService hubService) implements CalnevanBag {
    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        return "NODE_NEW";
    }

    @Override
    public boolean validate() {
        return new CalnevanNodeNewValidator().validate(message);
    }

    @Override
    public CalnevanMessageOut response() {
        // Computed first but used only for the reply message; the hub call needs just the
        // connection and UID.
        byte[] expandedMsgAddr = nodeTabService.expandMsgAddr(connection, message.msgAddr());

        // The UID comes from the raw input and is hex-formatted as the string the hub's node-new
        // handling takes.
        hubService.manageNodeNewMessage(connection,
            CalnevanByteUtils.formatHex(CalnevanMessageUtils.nodeUidFromPayload(message.input())));

        return CalnevanRemoteContentUtils.createGenericMessage(message, expandedMsgAddr);
    }
}
