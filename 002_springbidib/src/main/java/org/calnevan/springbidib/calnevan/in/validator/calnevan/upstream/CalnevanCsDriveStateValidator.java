package org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanCsDriveStateValidator implements CalnevanValidator {
    /**
     * Validation rules from the official CalneVan interface specification
     *
     * @param message CalneVan message to validate
     * @return True if message correctly follows the validation rules
     */
    @Override
    public boolean validate(CalnevanMessage message) {
        byte[] data = message.data();
        // Keeps the data[0] read below in range for an empty payload.
        if (data.length == 0)
            return false;
        byte opcode = data[0];

        // The low two bits must be 01, e.g. 0x05 passes, 0x03 fails.
        if ((opcode & 0x03) != 0x01)
            return false;

        // The ten bytes include the opcode byte.
        return message.data().length >= 10;
    }
}
