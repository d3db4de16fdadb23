package org.calnevan.springbidib.calnevan.in.validator.calnevan.upstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanSysMagicValidator implements CalnevanValidator {
    /**
     * Validation rules from the official CalneVan interface specification
     *
     * @param message CalneVan message to validate
     * @return True if message correctly follows the validation rules
     */
    @Override
    public boolean validate(CalnevanMessage message) {
        // Exactly two data bytes; fewer or more fail, and their values are not compared.
        return message.data().length == 2;
    }
}
