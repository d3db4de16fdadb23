/*
 * Carries a PAIRING_REQUEST message on the pairing route, validates it, and hands the bag to a
 * resolver together with five services, including client acceptance and surveillance. It also
 * overrides toString so that the connection appears only as its hash code.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanPairingRequestMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanPairingRequestValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * This bag has the most services of any here; all five of them go to the resolver, and none are
 * used elsewhere in the bag.
 */
public record NetCalnevanPairingRequestBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService,
		CalnevanParticipantService participantService, NetCalnevanAcceptClientService acceptClientService, CalnevanSurveillanceService surveillanceService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// Only the message is checked; the connection is not used.
		return new NetCalnevanPairingRequestValidator().validate(message);
	}

	@Override
	public CalnevanStateResolver response() {
		// The service order must match this resolver's constructor: descriptor, master-data,
		// participant, accept-client, surveillance.
		return new NetCalnevanPairingRequestMessageResolver(this, descriptorService, masterDataService, participantService, acceptClientService, surveillanceService);
	}

	@Override
	public String messageType() {
		return "PAIRING_REQUEST";
	}

	@SuppressWarnings("nls")
	@Override
	public String toString() {
		// The output starts with the runtime class's simple name, for example
		// "NetCalnevanPairingRequestBag[connection=...".
		StringBuilder builder = new StringBuilder(this.getClass().getSimpleName());
		builder.append("[connection=");
		// The connection string is written as its hash code rather than in full; because hashCode
		// is called on it, a null connection makes toString throw NullPointerException.
		builder.append(connection.hashCode());
		builder.append(", CalneVanMessage=");
		// The message and each service are appended through their own toString, so the output
		// depends on those implementations.
		builder.append(message);
		builder.append(", CalnevanDescriptorService=");
		builder.append(descriptorService);
		builder.append(", CalnevanMasterDataService=");
		builder.append(masterDataService);
		builder.append(", CalnevanParticipantService=");
		builder.append(participantService);
		builder.append(", NetCalnevanAcceptClientService=");
		builder.append(acceptClientService);
		builder.append(", CalnevanSurveillanceService=");
		builder.append(surveillanceService);
		builder.append("]");
		return builder.toString();
	}
}
