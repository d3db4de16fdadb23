/*
 * Broker state: message handling goes to the resolver's broker-state step, and the state reports
 * itself as surveillant. Members it does not override come from NetCalnevanStateAbstract.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;

public class NetCalnevanBrokerState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolveBrokerState(connectionHandler);
    }

    @Override
    public boolean isSurveillant() {
        return true;
    }

}
