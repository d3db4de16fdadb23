/*
 * Serves as the base for the message resolvers. It binds one bag and three services to an instance
 * and gives a default for each state callback shown here. Each default writes a warning naming the
 * state, the message type, the hex or text form of the raw input and the connection's hash code,
 * and otherwise does nothing. A subclass overrides only the states in which its message has
 * meaning, and it can call logIgnoring for states where a repeated message is expected and should
 * be dropped quietly at debug level.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanBrokerState;
import org.calnevan.broker.calnevan.state.NetCalnevanConnectedState;
import org.calnevan.broker.calnevan.state.NetCalnevanLogonAckState;
import org.calnevan.broker.calnevan.state.NetCalnevanLogonState;
import org.calnevan.broker.calnevan.state.NetCalnevanPairingRequestedState;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAcceptedInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAskForAcceptanceInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantIdentifiedState;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantsAnalysisInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanProtocolNegotiatedState;
import org.calnevan.broker.calnevan.state.NetCalnevanState;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusPairedState;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusUnpairedState;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetCalnevanStateResolverAbstract implements CalnevanStateResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanStateResolverAbstract.class);

    /**
     * The incoming message together with its connection; it is fixed at construction, so an
     * instance serves only this one message.
     */
    protected final CalnevanBag bag;

    /**
     * Supplies our own UID, protocol version and descriptor strings used in replies.
     */
    protected final CalnevanDescriptorService descriptorService;

    /**
     * Supplies configured values such as the protocol signature and the pairing wait timeout.
     */
    protected final CalnevanMasterDataService masterDataService;

    /**
     * Tracks connected participants and which connections are trusted.
     */
    protected final CalnevanParticipantService participantService;

    // @formatter:off
    public NetCalnevanStateResolverAbstract(CalnevanBag bag,
                               CalnevanDescriptorService descriptorService,
                               CalnevanMasterDataService masterDataService,
                               CalnevanParticipantService participantService
        ) {
        // @formatter:on
        this.bag = bag;
        this.descriptorService = descriptorService;
        this.masterDataService = masterDataService;
        this.participantService = participantService;
    }

    @Override
    public void resolveConnectedState(NetCalnevanConnectionHandler connectionHandler) {
        // Serves as the default for this and each state below: a warning log with no reply and no
        // state change, so an unexpected message leaves the connection as it was.
        logWarning(NetCalnevanConnectedState.class);
    }

    @Override
    public void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanProtocolNegotiatedState.class);
    }

    @Override
    public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanParticipantIdentifiedState.class);
    }

    @Override
    public void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanStatusUnpairedState.class);
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanStatusPairedState.class);
    }

    @Override
    public void resolvePairingRequestedState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanPairingRequestedState.class);
    }

    @Override
    public void resolveParticipantAskForAcceptanceInterimState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanParticipantAskForAcceptanceInterimState.class);
    }

    @Override
    public void resolveParticipantsAnalysisInterimState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanParticipantsAnalysisInterimState.class);
    }

    @Override
    public void resolveParticipantAcceptedInterimState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanParticipantAcceptedInterimState.class);
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanLogonState.class);
    }

    @Override
    public void resolveLogonAckState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanLogonAckState.class);
    }

    @Override
    public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
        logWarning(NetCalnevanBrokerState.class);
    }

    /**
     * Protected so that subclasses can mark a state in which the message is expected but
     * redundant; it logs at debug level so these repeats stay out of the warnings.
     */
    protected void logIgnoring(final Class<? extends NetCalnevanState> stateClass) {
        final String connection = bag.connection();
        // The connection is logged as its hash code, or as the text null when missing, so a null
        // connection does not throw here.
        LOGGER.debug("{} got additional [{}]: {} - we ignore it! - {}",
                     stateClass.getSimpleName(),
                     bag.messageType(),
                     CalnevanByteUtils.formatHexWithDashOrText(bag.message().input()),
                     connection == null ? "null" : connection.hashCode());
    }

    /**
     * Private and used only by the defaults above; it logs the same fields as logIgnoring, but at
     * warn level and with the wording that the state does not support the message.
     */
    private void logWarning(final Class<? extends NetCalnevanState> stateClass) {
        final String connection = bag.connection();
        LOGGER.warn("{} does not support [{}]: {} - we ignore it! - {}",
                    stateClass.getSimpleName(),
                    bag.messageType(),
                    CalnevanByteUtils.formatHexWithDashOrText(bag.message().input()),
                    connection == null ? "null" : connection.hashCode());
    }
}
