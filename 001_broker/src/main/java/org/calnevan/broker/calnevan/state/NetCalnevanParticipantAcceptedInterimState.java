/*
 * Interim state after a participant is accepted: messages go to the matching resolver step, and
 * the state already counts as at least paired.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;

public class NetCalnevanParticipantAcceptedInterimState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolveParticipantAcceptedInterimState(connectionHandler);
    }

    @Override
    public boolean isAtLeastPaired() {
        return true;
    }
}
