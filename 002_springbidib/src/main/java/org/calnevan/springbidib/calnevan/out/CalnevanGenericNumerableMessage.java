package org.calnevan.springbidib.calnevan.out;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.calnevan.CalnevanNumerableMessage;

/**
 * A forwarded message that gets the message number of its link.
 */
public record CalnevanGenericNumerableMessage(Optional<CalnevanMessage> calnevanMessage, String messageType)
    implements CalnevanMessageOut, CalnevanNumerableMessage {
}
