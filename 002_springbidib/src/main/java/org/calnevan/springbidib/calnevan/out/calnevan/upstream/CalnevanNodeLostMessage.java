/*
 * Builds the upstream NODE_LOST message: the data is the version byte, the local address byte and
 * then the unique id bytes, in that order.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanNodeLostMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte version;
    private final byte localAddr;
    private final byte[] uid;

    /**
     * uid and msgAddr are kept by reference, not copied.
     */
    public CalnevanNodeLostMessage(final byte[] msgAddr, final byte version, final byte localAddr, final byte[] uid) {
        this.msgAddr = msgAddr;
        this.version = version;
        this.localAddr = localAddr;
        this.uid = uid;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_NODE_LOST;
        // ArrayUtils.addAll puts the two fixed bytes ahead of uid; a 7-byte uid gives 9 data
        // bytes, and a null uid leaves only the two fixed bytes.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, ArrayUtils.addAll(new byte[] { version, localAddr }, uid)));
    }

    @Override
    public String messageType() {
        return "NODE_LOST";
    }
}
