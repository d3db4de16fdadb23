/*
 * Wraps an internal interim step on the pairing route. It accepts any message without checking it
 * and passes the bag plus four services, surveillance among them, to its resolver.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanParticipantAcceptedInterimMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * It takes no validator, unlike the message bags above it; surveillanceService is the only
 * addition to the usual three services.
 */
public record NetCalnevanParticipantAcceptedInterimBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService,
		CalnevanParticipantService participantService, CalnevanSurveillanceService surveillanceService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// Always true: no content check is done for this interim bag, so every message goes on to
		// response().
		return true;
	}

	@Override
	public CalnevanStateResolver response() {
		// The resolver gets this bag and all four services, in the order they are declared.
		return new NetCalnevanParticipantAcceptedInterimMessageResolver(this, descriptorService, masterDataService, participantService, surveillanceService);
	}

	@Override
	public String messageType() {
		// A fixed type tag for this interim step.
		return "PARTICIPANT_ACCEPTED_INTERIM";
	}
}
