/*
 * Builds the upstream SYS_SW_VERSION message for a node address, with the swVersion bytes as data
 * in the order given.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysSwVersionMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte[] swVersion;

    /**
     * swVersion and msgAddr are not copied; the caller must leave them unchanged while the message
     * may still be built.
     */
    public CalnevanSysSwVersionMessage(final byte[] msgAddr, final byte[] swVersion) {
        this.msgAddr = msgAddr;
        this.swVersion = swVersion;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_SYS_SW_VERSION;
        // A 3-byte swVersion gives 3 data bytes; an empty array passes no data bytes.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, swVersion));
    }

    @Override
    public String messageType() {
        return "SYS_SW_VERSION";
    }
}
