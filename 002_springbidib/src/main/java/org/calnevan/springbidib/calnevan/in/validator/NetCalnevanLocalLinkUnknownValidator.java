/*
 * Rejects every message whatever its payload, so validation never passes.
 */
package org.calnevan.springbidib.calnevan.in.validator;

import org.calnevan.springbidib.calnevan.CalnevanMessage;

public class NetCalnevanLocalLinkUnknownValidator implements CalnevanValidator {
    @Override
    public boolean validate(CalnevanMessage message) {
        return false;
    }
}
