/*
 * Implements every state callback of the resolver interface with an empty body. A message handled
 * through it leaves the connection unchanged whatever state it is in: nothing is sent to the
 * remote station, no local message is posted and no state change happens. It holds no fields, so
 * one instance can be reused for any connection.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;

/**
 * Because the interface extends the message-response contract, this class also satisfies that
 * contract and can stand wherever a resolver result is expected.
 */
public class CalnevanNothingToDoMessageResolver implements CalnevanStateResolver {

    @Override
    public void resolveConnectedState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolvePairingRequestedState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveParticipantAskForAcceptanceInterimState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveParticipantsAnalysisInterimState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveParticipantAcceptedInterimState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveLogonAckState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }

    @Override
    public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
        // do nothing
    }
}
