/*
 * Outbound message that wraps bytes already in wire form. Each call to calnevanMessage parses the
 * stored array anew, and the array is kept as given by the constructor, not copied.
 */
package org.calnevan.springbidib.calnevan.out;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

/**
 * Bytes of the serial back-end passed on unchanged (not renumbered).
 */
public class CalnevanRawMessage implements CalnevanMessageOut {

    private final byte[] content;

    public CalnevanRawMessage(final byte[] content) {
        this.content = content;
    }

    @Override
    public Optional<CalnevanMessage> calnevanMessage() {
        return Optional.of(CalnevanMessageUtils.createCalnevanMessage(content));
    }

    @Override
    public String messageType() {
        return "RAW";
    }
}
