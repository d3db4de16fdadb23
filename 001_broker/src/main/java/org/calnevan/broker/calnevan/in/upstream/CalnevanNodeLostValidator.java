/*
 * Accepts a node-lost message only when its data holds at most nine bytes, so empty data also
 * passes.
 */
package org.calnevan.broker.calnevan.in.upstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.CalnevanValidator;

public class CalnevanNodeLostValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        return message.data().length <= 9;
    }
}
