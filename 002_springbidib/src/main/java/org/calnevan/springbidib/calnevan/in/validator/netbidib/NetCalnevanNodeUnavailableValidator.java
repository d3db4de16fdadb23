/*
 * Validates a node-unavailable message that has one zero address byte and message number zero. Its
 * data must hold a 0x81 marker, then a product string and a user string, each preceded by its own
 * size byte. The sizes must add up to the array length.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class NetCalnevanNodeUnavailableValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();

        if (msgAddr.length != 1 || msgAddr[0] != 0 || msgNum != 0)
            return false;

        // data structure [ 0x81 | prod size | prod string | user size | user string ]
        byte[] data = message.data();
        // The byte is widened unsigned so the comparison with 0x81 works. A plain signed byte
        // would read it as negative.
        if (data.length < 3 || Byte.toUnsignedInt(data[0]) != 0x81)
            return false;

        int prodStringSize = Byte.toUnsignedInt(data[1]);
        // This keeps index prodStringSize + 2 inside the array. Example: length 5 with product
        // size 3 gives 5 >= 5, so the message is rejected before any read past the end.
        if ((prodStringSize + 2) >= data.length)
            return false;

        int userStringSize = Byte.toUnsignedInt(data[prodStringSize + 2]);
        // The total is the marker plus the two size bytes plus both strings. Example: [0x81, 2, p,
        // p, 1, u] has product size 2 and user size 1, which needs length 2 + 1 + 3 = 6.
        return data.length == (prodStringSize + userStringSize + 3);
    }
}
