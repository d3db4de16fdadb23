/*
 * Carries a LOGOFF message on the pairing route, checks it with its validator, and passes the bag
 * and its services to the logoff resolver.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanLogoffMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanLogoffValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * The bag holds only the connection, the message and three services; nothing is kept between
 * calls.
 */
public record NetCalnevanLogoffBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// Only the message is checked, and the connection is ignored here.
		return new NetCalnevanLogoffValidator().validate(message);
	}

	@Override
	public CalnevanStateResolver response() {
		// Unlike the descriptor bags, this resolver takes master-data before descriptor service,
		// so the argument order must follow its constructor.
		return new NetCalnevanLogoffMessageResolver(this, masterDataService, descriptorService, participantService);
	}

	@Override
	public String messageType() {
		// A fixed type tag for this message kind.
		return "LOGOFF";
	}

}
