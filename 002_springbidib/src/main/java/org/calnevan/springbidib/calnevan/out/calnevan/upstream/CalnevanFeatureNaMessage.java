/*
 * Builds the upstream FEATURE_NA message for a node address.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanFeatureNaMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;

    /**
     * Takes no feature number, so every instance sends the same single data byte 0xFF; only the
     * address differs between instances.
     */
    public CalnevanFeatureNaMessage(final byte[] msgAddr) {
        this.msgAddr = msgAddr;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_FEATURE_NA;
        // The int literal 0xFF is 255 and needs the cast to fit a byte, where it is held as -1
        // with the same bits.
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] { (byte) 0xFF }));
    }

    @Override
    public String messageType() {
        return "FEATURE_NA";
    }
}
