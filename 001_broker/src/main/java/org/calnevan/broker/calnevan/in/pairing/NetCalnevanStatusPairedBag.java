/*
 * Wraps a STATUS_PAIRED link message with its connection and the services its handling needs, on
 * the Pairing route. Unlike the protocol-signature bag, it also carries the initiative-pairing and
 * surveillance services. Validation depends on this side's own UID. The reply is a resolver that
 * gets this bag and all five services.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanStatusPairedMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanStatusPairedValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public record NetCalnevanStatusPairedBag(
    String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService,
    CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService,
    NetCalnevanInitiativePairingService initiativePairingService, CalnevanSurveillanceService surveillanceService)
    implements CalnevanBag {
    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.Pairing;
    }

    @Override
    public String messageType() {
        return "STATUS_PAIRED";
    }

    @Override
    public boolean validate() {
        // ownUid() is read again on every call, so the check uses whatever UID the descriptor
        // service holds at that moment, not one fixed when the bag was built.
        return new NetCalnevanStatusPairedValidator(descriptorService.ownUid()).validate(message);
    }

    @Override
    public CalnevanStateResolver response() {
        // The resolver gets the bag itself plus every service field. The surveillance service is
        // the one this bag carries that the unpaired bag does not.
        return new NetCalnevanStatusPairedMessageResolver(this, descriptorService,
            masterDataService, participantService, initiativePairingService, surveillanceService);
    }
}
