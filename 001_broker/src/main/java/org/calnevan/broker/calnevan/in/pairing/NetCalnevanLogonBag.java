/*
 * Handles a LOGON message on the pairing route. Validation compares the message with the UID that
 * the participant service holds for this connection. The resolver receives the node-table service
 * as well as the usual three. Before handling, preAction stores an adapter for the connection's
 * outgoing channel in that same node-table service.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanLogonMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanLogonValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanOutChannelAdapter;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.springframework.messaging.MessageChannel;

/**
 * Unlike the logon-ack bags, the node-table service is shared here between preAction and the
 * resolver.
 */
public record NetCalnevanLogonBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService, CalnevanMasterDataService masterDataService,
		CalnevanParticipantService participantService, CalnevanNodeTabService nodeTabService) implements CalnevanBag {

	@Override
	public OutgoingRoute route() {
		return OutgoingRoute.Pairing;
	}

	@Override
	public boolean validate() {
		// The sender's UID is looked up at validation time, so the result depends on what the
		// participant service has recorded for this connection at that moment.
		String senderUid = participantService.getUidOfConnectedParticipant(connection);
		return new NetCalnevanLogonValidator(senderUid).validate(message);
	}

	@Override
	public CalnevanStateResolver response() {
		// The only bag here that passes nodeTabService to its resolver.
		return new NetCalnevanLogonMessageResolver(this, descriptorService, masterDataService, participantService, nodeTabService);
	}

	@Override
	public String messageType() {
		return "LOGON";
	}

	@Override
	public void preAction(MessageChannel outChannel) {
		// register an adapter for this connection's out channel
		nodeTabService.connectionAdapter(connection, new CalnevanOutChannelAdapter(outChannel));
	}
}
