/*
 * Builds the upstream NODETAB_COUNT message for a node address, whose only data byte is the count
 * passed to the constructor.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanNodeTabCountMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte count;

    /**
     * count is a single byte: 0 to 255 fit, with 128 to 255 held as negative bytes of the same
     * bits, e.g. 130 as -126.
     */
    public CalnevanNodeTabCountMessage(final byte[] msgAddr, final byte count) {
        this.msgAddr = msgAddr;
        this.count = count;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_NODETAB_COUNT;
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] { count }));
    }

    @Override
    public String messageType() {
        return "NODETAB_COUNT";
    }
}
