package org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanBmMultipleValidator implements CalnevanValidator {
    /**
     * Validation rules from the official CalneVan interface specification
     *
     * @param message CalneVan message to validate
     * @return True if message correctly follows the validation rules
     */
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] data = message.data();

        // message structure [ mnum | mmax | mstatus ]
        if (data.length < 3)
            return false;

        int mnum = data[0];
        // mnum is read as a signed byte, but the multiple-of-8 rule still holds for it, e.g. 0xF8
        // gives -8 and passes.
        if ((mnum % 8) != 0)
            return false;

        int size = data[1] & 0xFF;
        // mmax must be one of 8, 16, ... 128.
        if ((size % 8) != 0 || (size < 8) || (size > 128))
            return false;

        return true;
    }
}
