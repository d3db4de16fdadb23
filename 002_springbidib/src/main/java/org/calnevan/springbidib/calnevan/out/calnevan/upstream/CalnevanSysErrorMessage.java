/*
 * Builds the upstream SYS_ERROR message: the error code byte, followed by any parameter bytes.
 */
package org.calnevan.springbidib.calnevan.out.calnevan.upstream;

import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class CalnevanSysErrorMessage implements CalnevanMessageOut, CalnevanNumerableMessage {

    private final byte[] msgAddr;
    private final byte errCode;
    private final Optional<byte[]> paramsOpt;

    /**
     * An empty paramsOpt means the error has no parameters; the arrays are stored by reference.
     */
    public CalnevanSysErrorMessage(final byte[] msgAddr, final byte errCode, final Optional<byte[]> paramsOpt) {
        this.msgAddr = msgAddr;
        this.errCode = errCode;
        this.paramsOpt = paramsOpt;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        final byte msgType = (byte) CalnevanMessages.MSG_SYS_ERROR;
        // addFirst puts errCode in front of the parameters, e.g. params [4, 2] give data [errCode,
        // 4, 2]; an empty Optional falls back to an empty array and yields just [errCode].
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(msgAddr, msgType, ArrayUtils.addFirst(paramsOpt.orElse(new byte[] {}), errCode)));
    }

    @Override
    public String messageType() {
        return "SYS_ERROR";
    }
}
