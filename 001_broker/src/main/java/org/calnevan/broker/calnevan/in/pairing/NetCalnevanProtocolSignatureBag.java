/*
 * Wraps one incoming protocol-signature message with the connection it came in on and the services
 * needed to handle it. A dispatcher can then route it, check it and build its reply. The route is
 * always Pairing and the type name is a fixed string. The reply is a state resolver built from
 * this bag, not a ready outgoing message.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanProtocolSignatureMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanProtocolSignatureValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public record NetCalnevanProtocolSignatureBag(
    String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService,
    CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService) implements CalnevanBag {
    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.Pairing;
    }

    @Override
    public String messageType() {
        return "PROTOCOL_SIGNATURE";
    }

    @Override
    public boolean validate() {
        // Needs only the message. A new validator is made on each call, so no validator instance
        // is shared between messages.
        return new NetCalnevanProtocolSignatureValidator().validate(message);
    }

    @Override
    public CalnevanStateResolver response() {
        // Passes the whole bag so the resolver can reach the connection and message through the
        // record accessors, along with the three services.
        return new NetCalnevanProtocolSignatureMessageResolver(this, descriptorService,
            masterDataService, participantService);
    }
}
