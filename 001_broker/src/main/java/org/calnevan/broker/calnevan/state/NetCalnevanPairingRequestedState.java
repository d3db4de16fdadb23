/*
 * Pairing-requested state: message handling is delegated to the resolver's pairing-requested step,
 * and the state reports itself ready for pairing. Other flags are inherited from the abstract
 * base.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;

public class NetCalnevanPairingRequestedState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolvePairingRequestedState(connectionHandler);
    }

    @Override
    public boolean isReadyForPairing() {
        return true;
    }

}
