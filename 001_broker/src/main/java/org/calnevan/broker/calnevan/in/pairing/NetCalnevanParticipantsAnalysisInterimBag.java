/*
 * Represents an interim pairing step that analyses participants. It performs no validation and
 * gives its resolver the initiative-pairing service in place of the accept-client service that the
 * acceptance bag uses.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanParticipantsAnalysisInterimMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * initiativePairingService appears only in this bag, and it is passed straight to the resolver.
 */
public record NetCalnevanParticipantsAnalysisInterimBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService,
		CalnevanParticipantService participantService,  NetCalnevanInitiativePairingService initiativePairingService, CalnevanSurveillanceService surveillanceService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// Always true: no message check is done, so every bag reaches response().
		return true;
	}

	@Override
	public CalnevanStateResolver response() {
		// The initiative-pairing service sits in the slot that the accept-client service fills in
		// the acceptance bag, just before surveillance.
		return new NetCalnevanParticipantsAnalysisInterimMessageResolver(this, descriptorService, masterDataService, participantService, initiativePairingService, surveillanceService);
	}

	@Override
	public String messageType() {
		// The tag reads PARTICIPANT_ANALYSIS_INTERIM, singular, although the record name uses
		// "Participants".
		return "PARTICIPANT_ANALYSIS_INTERIM";
	}
}
