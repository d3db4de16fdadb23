/*
 * Accepts every node-available message without inspecting its address, number or data.
 */
package org.calnevan.springbidib.calnevan.in.validator.netbidib;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class NetCalnevanNodeAvailableValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        // The unconditional true means any payload passes, including an empty one.
        return true;
    }
}
