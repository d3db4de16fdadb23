package org.calnevan.springbidib.calnevan.out;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;

/**
 * A node message forwarded as it is; it keeps its message number.
 */
public record CalnevanGenericMessage(Optional<CalnevanMessage> calnevanMessage, String messageType)
    implements CalnevanMessageOut {
}
