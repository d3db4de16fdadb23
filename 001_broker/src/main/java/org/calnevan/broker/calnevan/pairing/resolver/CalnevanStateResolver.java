/*
 * Declares one callback per connection state, from first connect through identification, pairing,
 * logon and broker mode. An implementation reacts to one kind of incoming message, and each
 * callback covers that message arriving while the connection is in the named state. Every callback
 * receives the connection handler, which implementations use to send replies, post local messages
 * and change state.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;

public interface CalnevanStateResolver extends CalnevanMessageResponse {

    void resolveConnectedState(NetCalnevanConnectionHandler connectionHandler);

    void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler);

    void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler);

    void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler);

    void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler);

    void resolvePairingRequestedState(NetCalnevanConnectionHandler connectionHandler);

    /**
     * The three interim states also get callbacks, so an implementation must decide what a message
     * means mid-pairing as well.
     */
    void resolveParticipantAskForAcceptanceInterimState(NetCalnevanConnectionHandler connectionHandler);

    void resolveParticipantsAnalysisInterimState(NetCalnevanConnectionHandler connectionHandler);

    void resolveParticipantAcceptedInterimState(NetCalnevanConnectionHandler connectionHandler);

    void resolveLogonState(NetCalnevanConnectionHandler connectionHandler);

    void resolveLogonAckState(NetCalnevanConnectionHandler connectionHandler);

    void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler);
}
