/*
 * Logon state: messages are resolved through the resolver's logon step, and the state counts as at
 * least paired.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.slf4j.Logger;

public class NetCalnevanLogonState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolveLogonState(connectionHandler);
    }

    @Override
    public void preSend(final Logger logger, final String connection,
        final NetCalnevanConnectionHandler connectionHandler) {
        connectionHandler.executeLogonStatePreSend(logger, connection);
    }

    @Override
    public boolean isAtLeastPaired() {
        return true;
    }

}
