/*
 * Represents an interim pairing step that asks for a participant to be accepted. It skips
 * validation and passes the bag, along with the accept-client and surveillance services, to its
 * resolver.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanParticipantAskForAcceptanceInterimMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * Its services match those of the pairing-request bag, so this resolver has the same inputs as
 * that one.
 */
public record NetCalnevanParticipantAskForAcceptanceInterimBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService,
		CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService, NetCalnevanAcceptClientService acceptClientService, CalnevanSurveillanceService surveillanceService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// Always true: the message is never inspected, so nothing is rejected at this stage.
		return true;
	}

	@Override
	public CalnevanStateResolver response() {
		// The services go in the same order as in the pairing-request bag: descriptor,
		// master-data, participant, accept-client, surveillance.
		return new NetCalnevanParticipantAskForAcceptanceInterimMessageResolver(this, descriptorService, masterDataService, participantService, acceptClientService, surveillanceService);
	}

	@Override
	public String messageType() {
		// A fixed type tag for this interim step.
		return "PARTICIPANT_ASK_FOR_ACCEPTANCE_INTERIM";
	}
}
