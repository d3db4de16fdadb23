package org.calnevan.springbidib.calnevan.out;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;

/**
 * An outbound message: the optional wire message and its log token.
 */
public interface CalnevanMessageOut extends CalnevanMessageResponse {

    Optional<CalnevanMessage> calnevanMessage();

    String messageType();
}
