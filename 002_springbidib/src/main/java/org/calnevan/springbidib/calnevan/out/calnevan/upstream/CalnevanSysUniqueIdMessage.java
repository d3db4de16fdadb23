/*
 * Builds the upstream SYS_UNIQUE_ID message for a node address, using the uid array unchanged as
 * its data bytes.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysUniqueIdMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte[] uid;

    /**
     * uid is kept by reference, not copied, so a later change to the caller's array alters the
     * next built message.
     */
    public CalnevanSysUniqueIdMessage(final byte[] msgAddr, final byte[] uid) {
        this.msgAddr = msgAddr;
        this.uid = uid;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_SYS_UNIQUE_ID;
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, uid));
    }

    @Override
    public String messageType() {
        // Log token for this message, the MSG_SYS_UNIQUE_ID name without its MSG_ prefix.
        return "SYS_UNIQUE_ID";
    }
}
