/*
 * Carries a DESCRIPTOR_PROD_STRING message on the pairing route: its own validator checks the
 * message, and a resolver built from the bag and three services produces the reply.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanDescriptorProdStringMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanDescriptorProdStringValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * The connection, the message and the three services are all the state there is; nothing changes
 * after construction.
 */
public record NetCalnevanDescriptorProdStringBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// Only the message is checked; the connection plays no part in validity.
		return new NetCalnevanDescriptorProdStringValidator().validate(message);
	}

	@Override
	public CalnevanStateResolver response() {
		// The services go in descriptor, master-data, participant order, the order this resolver's
		// constructor takes.
		return new NetCalnevanDescriptorProdStringMessageResolver(this, descriptorService, masterDataService, participantService);
	}

	@Override
	public String messageType() {
		// A fixed type tag for this message kind.
		return "DESCRIPTOR_PROD_STRING";
	}

}
