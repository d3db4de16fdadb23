/*
 * Response with no wire message: its content is empty, so the outbound transformer turns it into a
 * zero-length byte array.
 */
package org.calnevan.springbidib.calnevan.out;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;

/**
 * Nothing to send.
 */
public class CalnevanNoMessage implements CalnevanMessageOut {

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        return Optional.empty();
    }

    @Override
    public String messageType() {
        return "NO_MESSAGE";
    }
}
