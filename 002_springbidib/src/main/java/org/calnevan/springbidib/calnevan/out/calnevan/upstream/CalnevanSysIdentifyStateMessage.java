/*
 * Builds the upstream SYS_IDENTIFY_STATE message for a node address, with the state byte passed to
 * the constructor as its only data byte.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysIdentifyStateMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte state;

    /**
     * state is sent as it is; this class does not check its value.
     */
    public CalnevanSysIdentifyStateMessage(final byte[] msgAddr, final byte state) {
        this.msgAddr = msgAddr;
        this.state = state;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_SYS_IDENTIFY_STATE;
        // A fresh one-byte data array is built on each call.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] { state }));
    }

    @Override
    public String messageType() {
        return "SYS_IDENTIFY_STATE";
    }
}
