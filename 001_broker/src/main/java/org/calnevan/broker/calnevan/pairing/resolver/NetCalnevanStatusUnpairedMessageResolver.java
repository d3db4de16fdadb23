/*
 * Reacts to a peer's "status unpaired" message. In the protocol-negotiated, status-paired, logon
 * and broker states it withdraws trust from the peer. It marks the pairing as broken off, removes
 * the connection from the trusted participants and announces the change locally. It then starts a
 * new pairing round with the configured timeout and moves the connection to the status-unpaired
 * state. In the pairing-requested state it registers the peer as denying the pairing, and in the
 * identified state it only logs.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusUnpairedState;
import org.calnevan.broker.local.CalnevanLocalPairingEffectedMessage;
import org.calnevan.broker.local.CalnevanLocalPairingStartMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanStatusUnpairedMessageResolver extends NetCalnevanStateResolverAbstract {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanStatusUnpairedMessageResolver.class);

	private final NetCalnevanInitiativePairingService initiativePairingService;

	public NetCalnevanStatusUnpairedMessageResolver(final CalnevanBag bag, final CalnevanDescriptorService descriptorService,
												 final CalnevanMasterDataService masterDataService,
												 final CalnevanParticipantService participantService,
												 final NetCalnevanInitiativePairingService initiativePairingService) {
		super(bag, descriptorService, masterDataService, participantService);
		this.initiativePairingService = initiativePairingService;
	}

	@Override
	public void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler) {
		handleStatusUnpairedMessage(connectionHandler);
	}

	@Override
	public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
		LOGGER.info("we do not trust each other - we need a new pairing request!");
	}

	@Override
	public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
		handleStatusUnpairedMessage(connectionHandler);
	}

	@Override
	public void resolvePairingRequestedState(NetCalnevanConnectionHandler connectionHandler) {
		// During a pending pairing request the unpaired status counts as the peer's refusal; it is
		// handed to the initiative pairing service keyed by connection rather than breaking off
		// trust here.
		initiativePairingService.putPairingDenyingParticipant(bag.connection(), bag);
	}

	@Override
	public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
		handleStatusUnpairedMessage(connectionHandler);
	}

	@Override
	public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
		handleStatusUnpairedMessage(connectionHandler);
	}

	/**
	 * Shared by four states; the order is flag, trust removal, the two local messages, and the
	 * state change last.
	 */
	private void handleStatusUnpairedMessage(NetCalnevanConnectionHandler connectionHandler) {
		// Set on the handler first, before any trust is removed or any message is sent.
		connectionHandler.setPairingBrokeOff();
		final String connection = bag.connection();
		// Looked up only so the log line can name the participant whose trust is dropped.
		final CalnevanDescriptor2 candidate =
				participantService.getOrCreateConnectedParticipant(connection);
		LOGGER.info("we do not trust participant {} any more.", candidate);
		// After this the connection is no longer among the trusted participants, so a later paired
		// status has to go through pairing again.
		participantService.removeConnectedFromTrustedParticipant(connection);
		connectionHandler.sendLocalSimpleMessage(LOGGER,
				new CalnevanLocalPairingEffectedMessage(connection));
		// start pairing procedures
		connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingStartMessage(connection,
				masterDataService.getPairingWaitTimeoutSec()));
		// Switching to the status-unpaired state comes after both local messages have been sent.
		connectionHandler.changeState(connection, new NetCalnevanStatusUnpairedState());
	}
}
