package org.calnevan.springbidib.calnevan;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * One BiDiB message: {@code input = [LEN][ADDR..., 0][NUM][TYPE][DATA...]}; {@code msgAddr} includes the 0
 * terminator. Built through the {@code CalnevanMessageUtils.create*} methods.
 */
public record CalnevanMessage(byte[] input, int msgLen, byte[] msgAddr, int msgNum, byte msgType, byte[] data) {

    /**
     * @return the unsigned first data byte (the subtype of link and wrapping messages), -1 without data.
     */
    public int subtype() {
        return data.length > 0 ? data[0] & 0xFF : -1;
    }

    /**
     * @param newMsgAddr the new address, including its 0 terminator
     * @return a copy of this message with the new address, its input and length rebuilt
     */
    public CalnevanMessage withMsgAddr(byte[] newMsgAddr) {
        byte[] tail = ArrayUtils.addAll(new byte[] { (byte) msgNum, msgType }, data);
        byte[] body = ArrayUtils.addAll(newMsgAddr, tail);
        byte[] newInput = ArrayUtils.addFirst(body, (byte) body.length);
        return new CalnevanMessage(newInput, body.length, newMsgAddr, msgNum, msgType, data);
    }

    @Override
    public String toString() {
        return "CalnevanMessage[" + Arrays.toString(input) + "]";
    }
}
