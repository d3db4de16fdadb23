/*
 * Logon-acknowledged state: message handling is delegated to the resolver's logon-ack step, and,
 * like the logon state, it counts as at least paired.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;

public class NetCalnevanLogonAckState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolveLogonAckState(connectionHandler);
    }

    @Override
    public boolean isAtLeastPaired() {
        return true;
    }
}
