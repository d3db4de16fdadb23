/*
 * Resolves the accepted interim state by delegating all of the work to
 * connectionHandler.executeResolveParticipantAcceptedInterimState with the bag's connection, the
 * descriptor service and the surveillance service; for any other state the base class logs a
 * warning and does nothing.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public class NetCalnevanParticipantAcceptedInterimMessageResolver extends NetCalnevanStateResolverAbstract {

    /**
     * Kept only to pass on to the connection handler, since the base class does not hold it.
     */
    private final CalnevanSurveillanceService surveillanceService;

    public NetCalnevanParticipantAcceptedInterimMessageResolver(CalnevanBag bag,
                                                             CalnevanDescriptorService descriptorService,
                                                             CalnevanMasterDataService masterDataService,
                                                             CalnevanParticipantService participantService,
                                                             CalnevanSurveillanceService surveillanceService) {
        super(bag, descriptorService, masterDataService, participantService);
        this.surveillanceService = surveillanceService;
    }

    @Override
    public void
       resolveParticipantAcceptedInterimState(NetCalnevanConnectionHandler connectionHandler) {
        // Only the connection is passed on, not the bag's message, so the handler works from the
        // connection and the two services alone.
        connectionHandler.executeResolveParticipantAcceptedInterimState(bag.connection(),
                                                                        descriptorService,
                                                                        surveillanceService);
    }
}
