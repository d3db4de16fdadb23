/*
 * Turns each raw inbound byte message into a bag. It reads the connection id from the
 * ip_connectionId header and parses the payload into a message. It logs the type and bytes under
 * the configured type name, then leaves the choice of bag type to the factory.
 */
package org.calnevan.springbidib.calnevan.in;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBagFactory;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.core.GenericTransformer;
import org.springframework.messaging.Message;

/**
 * Turns a received message into the bag its factory chooses.
 */
public class CalnevanInboundTransformer implements GenericTransformer<Message<byte[]>, CalnevanBag> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanInboundTransformer.class);

    private final CalnevanBagFactory bagFactory;
    private final String typeName;

    public CalnevanInboundTransformer(CalnevanBagFactory bagFactory, String typeName) {
        this.bagFactory = bagFactory;
        this.typeName = typeName;
    }

    @Override
    public CalnevanBag transform(Message<byte[]> message) {
        // MessageHeaders.get returns null when the header is missing, and that null is handed to
        // the factory as the connection.
        String connection = message.getHeaders().get("ip_connectionId", String.class);
        CalnevanMessage calnevanMessage = CalnevanMessageUtils.createCalnevanMessage(message.getPayload());
        // The message type is a byte, so masking with 0xFF logs it as 0 to 255 rather than signed,
        // e.g. 0xF0 logs as 240, not -16.
        LOGGER.debug("{} [{}]: {}", typeName, calnevanMessage.msgType() & 0xFF,
            CalnevanByteUtils.formatHexWithDash(calnevanMessage.input()));
        return bagFactory.createCalnevanBag(connection, calnevanMessage);
    }
}
