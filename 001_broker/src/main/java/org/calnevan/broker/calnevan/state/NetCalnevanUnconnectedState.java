/*
 * Unconnected state: incoming messages are not handled at all, and pre-send does nothing.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.slf4j.Logger;

public class NetCalnevanUnconnectedState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    /**
     * Overrides the interface default, so no forbidden message is sent ahead of a send in this
     * state.
     */
    @Override
    public void preSend(final Logger logger, final String connection,
        final NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

}
