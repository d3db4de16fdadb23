/*
 * Checks a product-string link descriptor. It needs a single zero address byte and message number
 * zero, with the product-string subtype first and then a length byte that must equal the count of
 * bytes after it.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;
import org.calnevan.springbidib.reference.CalnevanMessages;

public class NetCalnevanDescriptorProdStringValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] msgAddr = message.msgAddr();
        byte msgNum = (byte) message.msgNum();
        byte[] data = message.data();
        if (data.length == 0) {
            return false;
        }
        byte subType = data[0];

        // Example: data [subtype, 3, a, b, c] has length 5, so data[1] must be 3. Because data[1]
        // is a signed byte, a declared length above 127 reads as negative and never matches.
        return msgAddr.length == 1
                && msgAddr[0] == 0
                && msgNum == 0
                && data.length >= 2
                && subType == CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_PROD_STRING
                && data[1] == data.length - 2;
    }
}
