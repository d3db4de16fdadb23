/*
 * Builds the upstream SYS_PONG message for a node address, carrying the single byte pingByte as
 * data.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysPongMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte pingByte;

    /**
     * pingByte is taken as given; e.g. a pingByte of 7 yields data [7].
     */
    public CalnevanSysPongMessage(final byte[] msgAddr, final byte pingByte) {
        this.msgAddr = msgAddr;
        this.pingByte = pingByte;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_SYS_PONG;
        // Each call builds a new message from the current stored fields, so repeated calls give
        // messages with the same contents while msgAddr is unchanged.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] { pingByte }));
    }

    @Override
    public String messageType() {
        return "SYS_PONG";
    }
}
