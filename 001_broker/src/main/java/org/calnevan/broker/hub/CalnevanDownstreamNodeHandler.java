package org.calnevan.broker.hub;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanNodeNaMessage;
import org.calnevan.springbidib.services.CalnevanSender;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * Passes a host message addressed to a sub-node on to that node, with the address reduced by the node's local
 * address. A host message to a node that does not exist is answered with MSG_NODE_NA.
 */
public class CalnevanDownstreamNodeHandler implements CalnevanSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanDownstreamNodeHandler.class);

    private final CalnevanNodeTabService nodeTabService;
    private final String typeName;
    private final MessageChannel upstreamOutboundHostChannel;

    public CalnevanDownstreamNodeHandler(CalnevanNodeTabService nodeTabService, String typeName,
        MessageChannel upstreamOutboundHostChannel) {
        this.nodeTabService = nodeTabService;
        this.typeName = typeName;
        this.upstreamOutboundHostChannel = upstreamOutboundHostChannel;
    }

    /**
     * Local messages keep their message number.
     */
    public void handleLocalMessage(Message<?> message) {
        forward(message, true);
    }

    /**
     * Other messages get the message number of the link to the node.
     */
    public void handleMessage(Message<?> message) {
        forward(message, false);
    }

    private void forward(Message<?> message, boolean local) {
        CalnevanMessage calnevanMessage = CalnevanMessageUtils.createCalnevanMessage((byte[]) message.getPayload());
        LOGGER.debug("{} [{}]: {}", typeName, CalnevanRemoteContentUtils.messageType(calnevanMessage.input()),
            CalnevanByteUtils.formatHexWithDash(calnevanMessage.input()));
        byte localAddress = CalnevanMessageUtils.local(calnevanMessage.msgAddr());
        String connection = nodeTabService.connectionByLocalAddress(localAddress);
        CalnevanMessageOut messageOut = reduced(calnevanMessage, local);
        nodeTabService.connectionAdapterByLocalAddress(localAddress).ifPresentOrElse(
            adapter -> sendAndLog(adapter, connection, messageOut, LOGGER),
            () -> {
                LOGGER.warn("no node with local address {} - we answer NODE_NA", localAddress);
                upstreamOutboundHostChannel.send(MessageBuilder
                    .withPayload(new CalnevanNodeNaMessage(CalnevanMessageUtils.INTERFACE_MSG_ADDR, localAddress))
                    .copyHeaders(message.getHeaders()).build());
            });
    }

    /**
     * @return the message for the node: its address reduced by the node's local address, numbered by the link unless
     *         it is local
     */
    static CalnevanMessageOut reduced(CalnevanMessage calnevanMessage, boolean local) {
        byte[] reducedMsgAddr = CalnevanMessageUtils.reduceMsgAddr(calnevanMessage.msgAddr());
        return local
            ? CalnevanRemoteContentUtils.createGenericMessage(calnevanMessage, reducedMsgAddr)
            : CalnevanRemoteContentUtils.createGenericNumerableMessage(calnevanMessage, reducedMsgAddr);
    }
}
