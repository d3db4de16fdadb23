/*
 * Takes validated bags whose response is a collection of outgoing messages and delivers each
 * message to the sub-node named by the local part of its address. The node table service maps that
 * local address to a connection name and to an output adapter. Before sending, the address is
 * reduced with the shared reduced method of CalnevanDownstreamNodeHandler. A message for an
 * unknown local address is skipped with a warning, and the host gets no answer.
 */
package org.calnevan.broker.hub;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.services.CalnevanSender;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

/**
 * Handles the host messages to the interface that go on to the sub-nodes: each message of the response is passed to
 * the node of its local address, with that address reduced.
 */
public class CalnevanDownstreamHubHandler implements MessageHandler, CalnevanSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanDownstreamHubHandler.class);

    private final CalnevanNodeTabService nodeTabService;

    public CalnevanDownstreamHubHandler(CalnevanNodeTabService nodeTabService) {
        this.nodeTabService = nodeTabService;
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // Any payload other than a bag means the flow is wired wrongly. It is logged as an error
        // and dropped.
        if (!(message.getPayload() instanceof CalnevanBag bag)) {
            LOGGER.error("check your Integration Flow! We received {} on CalnevanDownstreamHubHandler.",
                message.getPayload().getClass().getSimpleName());
            return;
        }
        if (!bag.validate()) {
            LOGGER.warn("message {} invalid - we ignore it! - {}", bag.messageType(), bag.connection().hashCode());
            return;
        }
        // Only collection responses are forwarded. A bag with any other response sends nothing
        // here, and so does an empty Optional from handle().
        if (bag.response() instanceof CalnevanMessageOutCollectionHandler collectionHandler) {
            collectionHandler.handle().ifPresent(messages -> messages.forEach(messageOut -> forward(bag, messageOut)));
        }
    }

    private void forward(CalnevanBag bag, CalnevanMessageOut messageOut) {
        // Outgoing messages that carry no CalnevanMessage are skipped without a log line.
        messageOut.calnevanMessage().ifPresent(calnevanMessage -> {
            int localAddress = CalnevanMessageUtils.local(calnevanMessage.msgAddr());
            String connection = nodeTabService.connectionByLocalAddress(localAddress);
            // Local messages keep their number through the generic copy, and all others become
            // numerable messages. The bag is passed along so that both the received and the sent
            // message are logged.
            nodeTabService.connectionAdapterByLocalAddress(localAddress).ifPresentOrElse(
                adapter -> sendAndLogReceivedAndSent(adapter, connection, CalnevanDownstreamNodeHandler.reduced(calnevanMessage,
                    CalnevanMessageUtils.isLocalMessage(calnevanMessage.input())), bag, LOGGER),
                () -> LOGGER.warn("no node with local address {} - we skip {}", localAddress, messageOut.messageType()));
        });
    }
}
