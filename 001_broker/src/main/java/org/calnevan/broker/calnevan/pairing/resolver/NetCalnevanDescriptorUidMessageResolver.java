/*
 * Handles the remote participant's UID descriptor received while the protocol is negotiated, and
 * decides whether the connection continues as paired or must pair first. The UID is taken from the
 * message data, stored as hex on the participant for this connection and checked against the
 * trusted participants. The answer goes to the remote station carrying our own UID and theirs,
 * then the connection's state is changed. Only the untrusted path starts a local pairing process.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantIdentifiedState;
import org.calnevan.broker.calnevan.state.NetCalnevanStatusPairedState;
import org.calnevan.broker.local.CalnevanLocalPairingStartMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanStatusPairedMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanStatusUnpairedMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanDescriptorUidMessageResolver extends NetCalnevanStateResolverAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDescriptorUidMessageResolver.class);

    public NetCalnevanDescriptorUidMessageResolver(CalnevanBag bag, CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService) {
        super(bag, descriptorService, masterDataService, participantService);
    }

    /**
     * Only this state is handled in this class; a UID descriptor arriving in any other state gets
     * no handling here.
     */
    @Override
    public void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler) {
        String connection = bag.connection();
        // Our own UID is the sender field of both status replies below.
        String senderUid = descriptorService.ownUid();

        byte[] remoteStationUid = CalnevanMessageUtils.leftUid(bag.message().data());
        // The same hex form is used both for storage and for the trust lookup, so the two must
        // match in formatting.
        String remoteStationUidStr = CalnevanByteUtils.formatHex(remoteStationUid);
        // The UID is stored before the trust check, so the participant record carries it whichever
        // branch follows. In both branches the reply is sent before the state change; in the
        // untrusted branch the pairing start comes last and carries the pairing wait timeout from
        // master data.
        participantService.updateConnectedParticipantUid(connection, remoteStationUidStr);

        // participant trusted?
        if (participantService.isTrustedParticipant(remoteStationUidStr)) {
            // remote state is paired.
            // reply with STATUS_PAIRED
            connectionHandler.sendToRemoteStation(connection,
                    new NetCalnevanStatusPairedMessage(senderUid, remoteStationUid));
            // next station state paired
            connectionHandler.changeState(connection, new NetCalnevanStatusPairedState());
        } else {
            // remote state is unpaired
            // reply with STATUS_UNPAIRED
            connectionHandler.sendToRemoteStation(connection,
                    new NetCalnevanStatusUnpairedMessage(senderUid, remoteStationUid));
            // next station state identified partner
            connectionHandler.changeState(connection, new NetCalnevanParticipantIdentifiedState());
            // start pairing
            connectionHandler
                    .sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingStartMessage(connection,
                            masterDataService.getPairingWaitTimeoutSec()));
        }
    }
}
