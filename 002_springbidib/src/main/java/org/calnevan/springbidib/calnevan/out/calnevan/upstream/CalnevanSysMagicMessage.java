/*
 * Builds the upstream SYS_MAGIC message for a node address, using the magic array unchanged as its
 * data.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysMagicMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte[] magic;

    /**
     * Both arrays are kept by reference, so the caller owns them and must not change them before
     * the message is built.
     */
    public CalnevanSysMagicMessage(final byte[] msgAddr, final byte[] magic) {
        this.msgAddr = msgAddr;
        this.magic = magic;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_SYS_MAGIC;
        // Whatever length magic has becomes the data length; no bytes are added or checked.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, magic));
    }

    @Override
    public String messageType() {
        return "SYS_MAGIC";
    }
}
