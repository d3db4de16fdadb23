/*
 * Immutable record carrying the checked order from the receptionist to the counterpart; printing
 * it yields the collected check message.
 */
package org.calnevan.springbidib.rest;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;

public record CalnevanDocket(CalnevanDescriptor2 descriptor, String nodeAddr, boolean invalid, String signature, String serviceType, int timeout,
        Optional<Boolean> sendDisable, String message) {

    @Override
    public String toString() {
        // A null message prints as empty.
        return StringUtils.trimToEmpty(message);
    }
}
