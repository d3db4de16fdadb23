/*
 * Accepts every message, empty or not, since the length check cannot fail.
 */
package org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanNodeTabGetAllValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        return message.data().length >= 0;
    }
}
