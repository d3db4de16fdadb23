/*
 * Connected state: message handling is delegated to the resolver's connected-state step.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;

public class NetCalnevanConnectedState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolveConnectedState(connectionHandler);
    }

    @Override
    public void handleInvalidBag(final CalnevanBag bag, final String connection,
        final NetCalnevanConnectionHandler connectionHandler) {

        // An invalid bag closes the connection. The close reason names the bag's message type, and
        // this state is passed to the handler along with it.
        connectionHandler.closeConnection(
            "received message [" + bag.messageType() + "] with wrong protocol", connection, this);
    }
}
