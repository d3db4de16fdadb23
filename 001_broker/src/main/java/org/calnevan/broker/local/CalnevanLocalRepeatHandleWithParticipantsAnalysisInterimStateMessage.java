/*
 * Record bundling a CalnevanBag with a NetCalnevanState, plus a connection() shortcut that reads
 * the connection from the bag.
 */
package org.calnevan.broker.local;

import org.calnevan.broker.calnevan.state.NetCalnevanState;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;

public record CalnevanLocalRepeatHandleWithParticipantsAnalysisInterimStateMessage(CalnevanBag bag, NetCalnevanState state) implements CalnevanLocalSimpleMessage {

    /**
     * @return the connection
     */
    public String connection() {
        // Delegates to the bag, so it needs a non-null bag.
        return bag.connection();
    }
}
