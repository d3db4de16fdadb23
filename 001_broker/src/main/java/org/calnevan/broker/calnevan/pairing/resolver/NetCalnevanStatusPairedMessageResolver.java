/*
 * Reacts to a peer's "status paired" message in a way that depends on the connection's current
 * state, through the resolve methods inherited from NetCalnevanStateResolverAbstract. In the
 * status-paired state it announces the pairing locally. It then replays the same message with a
 * new bag under the participant-accepted interim state. In the pairing-requested state it records
 * the peer as willing to pair, and the interim states only log that the message is ignored. The
 * bag given at construction supplies the connection and message that every branch reads.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanParticipantAcceptedInterimBag;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAcceptedInterimState;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantAskForAcceptanceInterimState;
import org.calnevan.broker.local.CalnevanLocalPairingEffectedMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanStatusPairedMessageResolver extends NetCalnevanStateResolverAbstract {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanStatusPairedMessageResolver.class);

	private final NetCalnevanInitiativePairingService initiativePairingService;

	/**
	 * Held only so it can be handed to the interim bag built in resolveStatusPairedState.
	 */
	private final CalnevanSurveillanceService surveillanceService;

	public NetCalnevanStatusPairedMessageResolver(final CalnevanBag bag, final CalnevanDescriptorService descriptorService,
											   final CalnevanMasterDataService masterDataService,
											   final CalnevanParticipantService participantService,
											   final NetCalnevanInitiativePairingService initiativePairingService,
											   final CalnevanSurveillanceService surveillanceService) {
		super(bag, descriptorService, masterDataService, participantService);
		this.initiativePairingService = initiativePairingService;
		this.surveillanceService = surveillanceService;
	}

	@Override
	public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
		// A paired status from a peer that is only identified is not acted on; nothing is sent and
		// the state stays as it is.
		LOGGER.info("we do not trust this participant - we need a new pairing request!");
	}

	@Override
	public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
		// The local pairing-effected message goes out before the replay, so its receivers hear of
		// the pairing first.
		connectionHandler.sendLocalSimpleMessage(LOGGER,
				new CalnevanLocalPairingEffectedMessage(bag.connection()));
		// push the jump
		CalnevanBag newBag = new NetCalnevanParticipantAcceptedInterimBag(bag.connection(), bag.message(),
				descriptorService, masterDataService, participantService, surveillanceService);
		// The new bag carries the same connection and message, so the connection handler processes
		// this message a second time, now under the interim state.
		connectionHandler.repeatHandleWith(newBag,
				new NetCalnevanParticipantAcceptedInterimState());
	}

	@Override
	public void resolvePairingRequestedState(NetCalnevanConnectionHandler connectionHandler) {
		// Registers the peer's willingness under its connection key; what follows from it is left
		// to the initiative pairing service.
		initiativePairingService.putPairingWillingParticipant(bag.connection(), bag);
	}

	@Override
	public void resolveParticipantAskForAcceptanceInterimState(NetCalnevanConnectionHandler connectionHandler) {
		// Both interim states ignore a further paired status; logIgnoring records which state
		// dropped it.
		logIgnoring(NetCalnevanParticipantAskForAcceptanceInterimState.class);
	}

	@Override
	public void resolveParticipantAcceptedInterimState(NetCalnevanConnectionHandler connectionHandler) {
		logIgnoring(NetCalnevanParticipantAcceptedInterimState.class);
	}
}
