/*
 * Reacts to a pairing request from a remote station according to the state its connection is in.
 * In the identified and unpaired states, and in the paired state when the sender's UID is not
 * trusted, handlePairingRequestMessage works out a timeout in seconds and hands the bag to
 * acceptClientService for an asynchronous acceptance inquiry. In the paired state with a trusted
 * UID, the connection is recorded as trusted, a local pairing message goes out, and the same
 * message is handled again under the accepted interim state. In the ask-for-acceptance and
 * pairing-requested states the request is only logged, and other states fall back to the base
 * class warnings.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanParticipantAcceptedInterimBag;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAcceptedInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAskForAcceptanceInterimState;
import org.calnevan.broker.local.CalnevanLocalPairingEffectedMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanPairingRequestMessageResolver extends NetCalnevanStateResolverAbstract {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanPairingRequestMessageResolver.class);

    /**
     * Starts the asynchronous acceptance inquiry; the ask-for-acceptance resolver later reads its
     * answer through getAcceptClientAsyncResponse with a bag.
     */
    private final NetCalnevanAcceptClientService acceptClientService;

    /**
     * Needed here only to build the accepted interim bag on the trusted path.
     */
    private final CalnevanSurveillanceService surveillanceService;

    /**
     * Exact data length at which the last byte is read as the timeout: 2 plus twice the UID
     * length. Any other length, longer or shorter, uses the configured default instead.
     */
    private final int dataLenWithTime;

    // @formatter:off
    public NetCalnevanPairingRequestMessageResolver(CalnevanBag bag,
                                                 CalnevanDescriptorService descriptorService,
                                                 CalnevanMasterDataService masterDataService,
                                                 CalnevanParticipantService participantService,
                                                 NetCalnevanAcceptClientService acceptClientService,
                                                 CalnevanSurveillanceService surveillanceService) {
        // @formatter:on
        super(bag, descriptorService, masterDataService, participantService);
        this.acceptClientService = acceptClientService;
        this.surveillanceService = surveillanceService;
        // one byte prefix, two UIDs and a trailing timeout byte
        this.dataLenWithTime = 1 + CalnevanDescriptorUtils.UID_LENGTH + CalnevanDescriptorUtils.UID_LENGTH + 1;
    }

    @Override
    public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
        handlePairingRequestMessage();
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        // Trust is checked against the UID read from the left of the message data, while the
        // trusted entry added below is keyed by the connection.
        final String remoteStationUid = CalnevanMessageUtils.leftUidFormatHex(bag.message().data());
        if (participantService.isTrustedParticipant(remoteStationUid)) {
            final String connection = bag.connection();
            final CalnevanDescriptor2 candidate = participantService.getOrCreateConnectedParticipant(connection);
            LOGGER.info("yes, we trust candidate {} - update it as trusted participants", candidate);
            // Trust is added before the local notice and before re-handling, so the accepted
            // interim step runs with the connection already trusted.
            participantService.addConnectedToTrustedParticipant(connection);
            connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingEffectedMessage(connection));
            final CalnevanBag newBag =
                    new NetCalnevanParticipantAcceptedInterimBag(bag.connection(),
                                                              bag.message(),
                                                              descriptorService,
                                                              masterDataService,
                                                              participantService,
                                                              surveillanceService);
            // The original message is handled again under the accepted interim state, with a bag
            // that also carries the surveillance service, instead of starting a new inquiry.
            connectionHandler.repeatHandleWith(newBag, new NetCalnevanParticipantAcceptedInterimState());
        } else {
            // An untrusted sender in the paired state is treated like an unpaired one and must be
            // accepted again.
            handlePairingRequestMessage();
        }
    }

    @Override
    public void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler) {
        handlePairingRequestMessage();
    }

    /**
     * We can only ignore an additional PairingRequestedMessage in ParticipantAskForAcceptanceInterimState
     * in which we have sent a PairingRequestMessage and wait for the other client to accept us
     */
    @Override
    public void resolveParticipantAskForAcceptanceInterimState(NetCalnevanConnectionHandler connectionHandler) {
        logIgnoring(NetCalnevanParticipantAskForAcceptanceInterimState.class);
    }

    private void handlePairingRequestMessage() {
        // Masking turns the signed byte into 0 to 255. For example, a trailing byte 0xB4 reads as
        // -76 and becomes 180 seconds. The mask applies to the configured default as well.
        final int timeoutSec = computeTimeoutSec() & 0xFF;
        LOGGER.info("start inquiry for acceptance within {} seconds by connection ID-hash {}",
                    timeoutSec,
                    bag.connection().hashCode());
        // Returns without waiting for the answer, which the ask-for-acceptance resolver reads
        // later.
        acceptClientService.acceptClientAsync(bag, timeoutSec);
    }

    private int computeTimeoutSec() {
        final byte[] data = bag.message().data();
        if (data.length == dataLenWithTime) {
            // Java bytes are signed, so this value may be negative; the caller's mask restores the
            // unsigned seconds.
            return data[data.length - 1];
        }
        return masterDataService.getPairingWaitTimeoutSec();
    }

    @Override
    public void resolvePairingRequestedState(NetCalnevanConnectionHandler connectionHandler) {
        // A repeated request while one is pending changes nothing; the guard only skips the log
        // call.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("got a further pairing request - we ignore it!");
        }
    }
}
