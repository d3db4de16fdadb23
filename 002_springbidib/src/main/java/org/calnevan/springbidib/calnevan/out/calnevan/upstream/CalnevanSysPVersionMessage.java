/*
 * Builds the upstream SYS_P_VERSION message for a node address, sending the pVersion bytes
 * unchanged as data.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysPVersionMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte[] pVersion;

    /**
     * pVersion is stored as the same array the caller passed, so later edits to it change the data
     * of messages built afterwards.
     */
    public CalnevanSysPVersionMessage(final byte[] msgAddr, final byte[] pVersion) {
        this.msgAddr = msgAddr;
        this.pVersion = pVersion;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_SYS_P_VERSION;
        // The data length follows pVersion.length; nothing here enforces a particular size.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, pVersion));
    }

    @Override
    public String messageType() {
        return "SYS_P_VERSION";
    }
}
