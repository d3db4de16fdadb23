/*
 * Recognises a protocol signature message. Its msgLen must lie inclusively between
 * MSG_EMITTER_MIN_LEN and MSG_EMITTER_MAX_LEN, it needs one zero address byte and message number
 * zero, and its data text must begin with EMITTER.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public class NetCalnevanProtocolSignatureValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        int msgLen = message.msgLen();
        byte[] msgAddr = message.msgAddr();
        // Here msgNum is kept as an int rather than cast to byte, so only an exact zero passes.
        int msgNum = message.msgNum();
        byte[] data = message.data();
        // This decodes with the platform default charset. startsWith means any bytes after the
        // emitter prefix are allowed.
        String signature = new String(data);

        return msgLen <= CalnevanMessageUtils.MSG_EMITTER_MAX_LEN
                && msgLen >= CalnevanMessageUtils.MSG_EMITTER_MIN_LEN
                && msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && signature.startsWith(CalnevanMessageUtils.EMITTER);
    }
}
