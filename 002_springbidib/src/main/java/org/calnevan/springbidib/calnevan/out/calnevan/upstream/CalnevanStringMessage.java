/*
 * Builds the upstream STRING message: the data is the namespace, the string id and the size byte,
 * followed by the characters as raw bytes.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanStringMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte nameSpace;
    private final byte stringId;
    private final byte size;
    private final byte[] chars;

    /**
     * size is written exactly as passed; nothing here compares it with chars.length, so the caller
     * keeps the two in step.
     */
    public CalnevanStringMessage(final byte[] msgAddr, final byte nameSpace, final byte stringId, final byte size, final byte[] chars) {
        this.msgAddr = msgAddr;
        this.nameSpace = nameSpace;
        this.stringId = stringId;
        this.size = size;
        this.chars = chars;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_STRING;
        // E.g. namespace 0, id 1, size 3 and a 3-byte chars array give 6 data bytes; with empty
        // chars only the three header bytes remain.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, ArrayUtils.addAll(new byte[] { nameSpace, stringId, size }, chars)));
    }

    @Override
    public String messageType() {
        return "STRING";
    }
}
