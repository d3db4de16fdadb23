/*
 * Builds the upstream NODE_NA message for a node address, with the single data byte nodeNum given
 * to the constructor.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanNodeNaMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte nodeNum;

    /**
     * msgAddr is stored by reference, so the caller should not reuse that array for another node
     * while this message may still be built.
     */
    public CalnevanNodeNaMessage(final byte[] msgAddr, final byte nodeNum) {
        this.msgAddr = msgAddr;
        this.nodeNum = nodeNum;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_NODE_NA;
        // The data holds nodeNum only; e.g. nodeNum 3 gives data [3], and values above 127 must
        // arrive as the cast byte.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] { nodeNum }));
    }

    @Override
    public String messageType() {
        return "NODE_NA";
    }
}
