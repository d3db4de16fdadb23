package org.calnevan.springbidib.local;

import java.util.Optional;

import org.calnevan.springbidib.rest.CalnevanDocket;
import org.calnevan.springbidib.rest.CalnevanResult;

/**
 * Handles a docket and may return a result. An empty Optional means there is nothing to reply
 * with.
 */
public interface CalnevanLocalDocketMessageHandler {
    
    /**
     * this is supposed to run in the context of an gateway call
     * @param docket the docket to handle
     */
    Optional<CalnevanResult> handleAndReplyDocket(CalnevanDocket docket);
}
