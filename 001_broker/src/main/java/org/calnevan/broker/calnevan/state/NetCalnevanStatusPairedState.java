/*
 * Paired-status state: messages go to the resolver's status-paired step, and the state counts as
 * at least paired.
 */
package org.calnevan.broker.calnevan.state;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.local.CalnevanLocalRawMessageSetForbiddenMessage;
import org.calnevan.broker.local.CalnevanLocalSurveillanceRemoveMessage;
import org.slf4j.Logger;

public class NetCalnevanStatusPairedState extends NetCalnevanStateAbstract {

    @Override
    public void handleMessage(final CalnevanStateResolver stateResolver,
        final NetCalnevanConnectionHandler connectionHandler) {
        stateResolver.resolveStatusPairedState(connectionHandler);
    }

    /**
     * Extends the default pre-send. The surveillance-remove message is sent first, then the same
     * forbidden message the interface default sends, so the connection gives up surveillance
     * before it is marked forbidden.
     */
    @Override
    public void preSend(final Logger logger, final String connection,
        final NetCalnevanConnectionHandler connectionHandler) {
        // give up the surveillance and set the connection state to forbidden
        connectionHandler.sendLocalSimpleMessage(logger, new CalnevanLocalSurveillanceRemoveMessage(connection));
        connectionHandler.sendLocalSimpleMessage(logger, new CalnevanLocalRawMessageSetForbiddenMessage(connection));
    }

    @Override
    public boolean isAtLeastPaired() {
        return true;
    }

}
