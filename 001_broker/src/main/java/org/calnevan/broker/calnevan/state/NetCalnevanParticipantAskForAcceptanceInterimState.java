/*
 * Interim state while a participant is asked for acceptance: messages go to the matching resolver
 * step, and isPairingPending returns true here.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;

public class NetCalnevanParticipantAskForAcceptanceInterimState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolveParticipantAskForAcceptanceInterimState(connectionHandler);
    }

    @Override
    public boolean isPairingPending() {
        return true;
    }

}
