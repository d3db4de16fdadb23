/*
 * Builds a downstream SYS_GET_MAGIC request for one node address. It carries no payload, so only
 * the address and the message type reach CalnevanMessageUtils.createCalnevanMessage.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.downstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysGetMagicMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;

    public CalnevanSysGetMagicMessage(final byte[] msgAddr) {
        this.msgAddr = msgAddr;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = CalnevanMessages.MSG_SYS_GET_MAGIC;
        // A fresh empty array is passed as the payload on each call, and calnevanMessage never
        // returns an empty Optional.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] {}));
    }

    @Override
    public String messageType() {
        return "SYS_GET_MAGIC";
    }
}
