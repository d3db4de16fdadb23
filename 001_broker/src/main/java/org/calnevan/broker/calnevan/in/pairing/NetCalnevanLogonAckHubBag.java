/*
 * Handles LOGON_ACK on the pairing route the same way as the avatar variant, checking the message
 * against this side's own UID and replying through the same resolver. Before handling, it also
 * registers an adapter around the connection's outgoing channel in the node-table service, keyed
 * by the connection.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanLogonAckMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanLogonAckValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanOutChannelAdapter;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.springframework.messaging.MessageChannel;

/**
 * The extra nodeTabService component is used only in preAction; it is not passed to the resolver.
 */
public record NetCalnevanLogonAckHubBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService, CalnevanNodeTabService nodeTabService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// The validator is seeded with this side's own UID, which the descriptor service supplies.
		return new NetCalnevanLogonAckValidator(descriptorService.ownUid()).validate(message);
	}

	@Override
	public CalnevanStateResolver response() {
		// The resolver gets this bag, which carries nodeTabService, although that service is not
		// passed to it directly.
		return new NetCalnevanLogonAckMessageResolver(this, descriptorService, masterDataService, participantService);
	}

	@Override
	public String messageType() {
		// Same tag as the avatar variant.
		return "LOGON_ACK";
	}

	@Override
	public void preAction(MessageChannel outChannel) {
		// register an adapter for this connection's out channel
		nodeTabService.connectionAdapter(connection, new CalnevanOutChannelAdapter(outChannel));
	}
}
