package org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanAccessoryStateValidator implements CalnevanValidator {
    /**
     * Validation rules from the official CalneVan interface specification
     *
     * @param message CalneVan message to validate
     * @return True if message correctly follows the validation rules
     */
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] data = message.data();

        // message structure [ anum | aspc | total | state-1 | state-n ]
        if (data.length < 5)
            return false;

        byte aNum = data[0];
        // aNum values 0x00 to 0x7F and 0xFF pass; anything from 0x80 to 0xFE is rejected.
        if ((aNum & 0xFF) > 0x7F && ((aNum & 0xFF) < 0xFF))
            return false;

        byte aspc = data[1];
        // An aspc of 0xFE or 0xFF is accepted here at once, so the total check below never runs
        // for it.
        if ((aspc & 0xFF) >= 0xFE)
            return true;
        if ((aspc & 0xFF) > 0x7F)
            return false;

        byte total = data[2];
        // total must exceed aspc, e.g. aspc 3 needs total 4 or more.
        if ((total & 0xFF) <= (aspc & 0xFF))
            return false;

        return true;
    }
}
