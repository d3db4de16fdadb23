/*
 * Checks whether an incoming message's payload has the shape its handler reads.
 */
package org.calnevan.springbidib.calnevan.in.validator;

import org.calnevan.springbidib.calnevan.CalnevanMessage;

public interface CalnevanValidator {
    boolean validate(CalnevanMessage message);
}
