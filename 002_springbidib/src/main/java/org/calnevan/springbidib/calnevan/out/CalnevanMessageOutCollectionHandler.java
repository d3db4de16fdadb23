package org.calnevan.springbidib.calnevan.out;

import java.util.List;
import java.util.Optional;

import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;

/**
 * A response that expands to several outbound messages.
 */
public interface CalnevanMessageOutCollectionHandler extends CalnevanMessageResponse {

    Optional<List<CalnevanMessageOut>> handle();
}
