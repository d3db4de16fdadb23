/*
 * Handles a sys-magic message by expanding its address, passing that address to the hub, and
 * replying with a sys-magic message built from the same address and the original data. The
 * expanded address is computed once and shared by both steps.
 */
package org.calnevan.broker.calnevan.in.upstream;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream.CalnevanSysMagicValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanSysMagicMessage;
import org.calnevan.springbidib.services.CalnevanHubService;

public record CalnevanSysMagicBag(String connection, CalnevanMessage message, CalnevanNodeTabService nodeTabService,
                               CalnevanHubService hubService) implements CalnevanBag {
    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        return "SYS_MAGIC";
    }

    @Override
    public boolean validate() {
        return new CalnevanSysMagicValidator().validate(message);
    }

    @Override
    public CalnevanMessageOut response() {
        byte[] expandedMsgAddr = nodeTabService.expandMsgAddr(connection, message.msgAddr());

        // Unlike the node-new and node-lost bags, the hub receives the expanded address, not the
        // connection and a UID. It is informed each time response() runs.
        hubService.manageSysGetMagicMessage(expandedMsgAddr);

        // A dedicated sys-magic message is built from the data alone, rather than a generic copy
        // of the whole message.
        return new CalnevanSysMagicMessage(expandedMsgAddr, message.data());
    }
}
