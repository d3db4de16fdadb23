/*
 * Builds the upstream LOCAL_PONG message for a node address, with empty data.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

/**
 * Unlike the other message classes in this package, it does not implement
 * CalnevanNumerableMessage, so it is not marked for numbering by the outbound transformer.
 */
public class CalnevanLocalPongMessage implements CalnevanMessageOut {

    private final byte[] msgAddr;

    public CalnevanLocalPongMessage(final byte[] msgAddr) {
        this.msgAddr = msgAddr;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_LOCAL_PONG;
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] {}));
    }

    @Override
    public String messageType() {
        return "LOCAL_PONG";
    }
}
