/*
 * Wraps a STATUS_UNPAIRED link message for the Pairing route. It carries the same services as the
 * paired bag except the surveillance service. Validation uses this side's own UID from the
 * descriptor service. The reply is a resolver built from this bag, the three shared services and
 * the initiative-pairing service.
 */
package org.calnevan.broker.calnevan.in.pairing;

import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.calnevan.pairing.resolver.CalnevanStateResolver;
import org.calnevan.broker.calnevan.pairing.resolver.NetCalnevanStatusUnpairedMessageResolver;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanStatusUnpairedValidator;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public record NetCalnevanStatusUnpairedBag(
    String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService,
    CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService,
    NetCalnevanInitiativePairingService initiativePairingService) implements CalnevanBag {
    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.Pairing;
    }

    @Override
    public String messageType() {
        return "STATUS_UNPAIRED";
    }

    @Override
    public boolean validate() {
        // The UID is fetched on each call, so the validator always sees the descriptor service's
        // current value.
        return new NetCalnevanStatusUnpairedValidator(descriptorService.ownUid()).validate(message);
    }

    @Override
    public CalnevanStateResolver response() {
        return new NetCalnevanStatusUnpairedMessageResolver(this, descriptorService,
            masterDataService, participantService, initiativePairingService);
    }
}
