/*
 * Converts each outbound message into the bytes to write. It keeps the last message number used
 * per connection and per address for numerable messages. transform works on a copy of the input,
 * so only the outgoing bytes get the new number. Local reset messages drop the numbers of some or
 * all addresses, and a closed connection drops its whole table; either way the next message there
 * starts at 0 again.
 */
package org.calnevan.springbidib.calnevan.out;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.local.CalnevanLocalResetAddressesMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalTcpConnectionClosedMessage;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.core.GenericTransformer;
import org.springframework.messaging.Message;

/**
 * Turns an outbound message into its bytes. Numerable messages get the next message number of their connection and
 * address: 0 after a reset, then 1 to 255 and again from 1. A message without content sends nothing.
 */
public class CalnevanOutboundTransformer
    implements GenericTransformer<Message<CalnevanMessageOut>, byte[]>, CalnevanLocalSimpleMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanOutboundTransformer.class);

    private final String typeName;

    /** connection -> address -> last message number */
    private final Map<String, Map<String, Integer>> msgNumbers = new ConcurrentHashMap<>();

    public CalnevanOutboundTransformer(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public byte[] transform(Message<CalnevanMessageOut> message) {
        CalnevanMessageOut messageOut = message.getPayload();
        if (messageOut.calnevanMessage().isEmpty()) {
            return new byte[0];
        }
        CalnevanMessage calnevanMessage = messageOut.calnevanMessage().get();
        byte[] payload = calnevanMessage.input().clone();
        if (messageOut instanceof CalnevanNumerableMessage) {
            // String.valueOf turns a missing header into the text "null", so all messages without
            // a connection id share one numbering table.
            String connection = String.valueOf(message.getHeaders().get("ip_connectionId"));
            // numIdx finds the byte after the address delimiter, the number slot of the copied
            // payload.
            payload[CalnevanMessageUtils.numIdx(payload)] = nextMsgNum(connection, calnevanMessage.msgAddr());
        }
        LOGGER.debug("{} [{}]: {}", typeName, messageOut.messageType(), CalnevanByteUtils.formatHexWithDash(payload));
        return payload;
    }

    private byte nextMsgNum(String connection, byte[] msgAddr) {
        Map<String, Integer> numbers = msgNumbers.computeIfAbsent(connection, c -> new ConcurrentHashMap<>());
        // merge stores 0 for an address seen for the first time and otherwise adds one, wrapping
        // 255 to 1, so the sequence runs 0, 1, ..., 255, 1, 2. Addresses are keyed by their
        // Arrays.toString text, e.g. "[1, 0]", because byte arrays have no value equality as map
        // keys.
        int msgNum = numbers.merge(Arrays.toString(msgAddr), 0, (last, zero) -> last >= 255 ? 1 : last + 1);
        // Numbers above 127 become negative bytes, e.g. 200 becomes -56, which is the same byte on
        // the wire.
        return (byte) msgNum;
    }

    @Override
    public void handleLocalSimpleMessage(CalnevanLocalSimpleMessage localMessage) {
        if (localMessage instanceof CalnevanLocalResetAddressesMessage resetMessage) {
            // An empty address list clears every connection's table. Otherwise each listed address
            // is removed from every connection, since the reset message names no connection.
            if (resetMessage.msgAddresses().isEmpty()) {
                msgNumbers.clear();
            } else {
                resetMessage.msgAddresses()
                    .forEach(msgAddr -> msgNumbers.values().forEach(numbers -> numbers.remove(Arrays.toString(msgAddr))));
            }
            LOGGER.debug("{} reset message numbers {}", typeName, resetMessage);
        } else if (localMessage instanceof CalnevanLocalTcpConnectionClosedMessage closedMessage) {
            // Removing the whole table makes the next message on a reused connection id start at
            // 0.
            msgNumbers.remove(closedMessage.connection());
        }
    }
}
