/*
 * Builds the upstream FEATURE message that reports one feature of a node: the data is the feature
 * number followed by its value, two bytes in that order.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanFeatureMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte number;
    private final byte value;

    /**
     * msgAddr is stored by reference, not copied.
     */
    public CalnevanFeatureMessage(final byte[] msgAddr, final byte number, final byte value) {
        this.msgAddr = msgAddr;
        this.number = number;
        this.value = value;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_FEATURE;
        // Order matters, number first and value second; e.g. number 3 with value 24 gives data [3,
        // 24].
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, new byte[] { number, value }));
    }

    @Override
    public String messageType() {
        return "FEATURE";
    }
}
