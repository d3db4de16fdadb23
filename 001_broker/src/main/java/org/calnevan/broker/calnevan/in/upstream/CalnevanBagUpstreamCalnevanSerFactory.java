/*
 * Picks a bag for each message from a connection that is handled only by upstream type. Pong and
 * sys-magic messages get their own bags, and everything else becomes a generic forwarding bag. The
 * factory never rejects a message; checking is left to the bag's validate.
 */
package org.calnevan.broker.calnevan.in.upstream;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBagFactory;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.services.CalnevanHubService;

public class CalnevanBagUpstreamCalnevanSerFactory implements CalnevanBagFactory {
    private final CalnevanNodeTabService nodeTabService;
    private final CalnevanHubService hubService;

    public CalnevanBagUpstreamCalnevanSerFactory(
        CalnevanNodeTabService nodeTabService,
        CalnevanHubService hubService) {

        this.nodeTabService = nodeTabService;
        this.hubService = hubService;
    }

    @Override
    public CalnevanBag createCalnevanBag(String connection, CalnevanMessage message) {

        // The mask keeps only the low eight bits as a value from 0 to 255. For example, a
        // sign-extended byte of -127 becomes 129 before it is compared with the case constants.
        final int msgType = message.msgType() & 0xFF;

        // @formatter:off
        return switch (msgType) {
            case CalnevanMessages.MSG_LOCAL_PONG -> new CalnevanLocalPongBag(connection, message);
            case CalnevanMessages.MSG_SYS_MAGIC -> new CalnevanSysMagicBag(connection, message, nodeTabService, hubService);
            // Any other type, including one this code does not know, is forwarded generically and
            // not turned into an unknown-message bag.
            default -> new CalnevanGenericUpstreamMessageBag(connection, message, nodeTabService);
        };
        // @formatter:on
    }
}
