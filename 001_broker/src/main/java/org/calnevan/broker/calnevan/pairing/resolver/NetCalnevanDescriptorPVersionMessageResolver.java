/*
 * Records the protocol version that a remote participant reports in a descriptor message. Each
 * handled state runs the same parsing step: the first data byte is dropped, the rest is decoded as
 * a little-endian version string, and the result is stored on the participant tied to the bag's
 * connection. In the identified and unpaired states it then also posts a local
 * pairing-start-update message for that connection. States not overridden here are left to the
 * base class.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import java.util.Arrays;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.local.CalnevanLocalPairingStartUpdateMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanDescriptorPVersionMessageResolver extends NetCalnevanStateResolverAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDescriptorPVersionMessageResolver.class);

    public NetCalnevanDescriptorPVersionMessageResolver(CalnevanBag bag, CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService,
            CalnevanParticipantService participantService) {
        super(bag, descriptorService, masterDataService, participantService);
    }

    @Override
    public void resolveConnectedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorPVersionMessage();
    }

    @Override
    public void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorPVersionMessage();
    }

    @Override
    public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
        // The version is stored first, so anything the update message triggers can already read
        // the new value.
        handleDescriptorPVersionMessage();
        connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingStartUpdateMessage(bag.connection()));
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorPVersionMessage();
    }

    @Override
    public void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorPVersionMessage();
        connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingStartUpdateMessage(bag.connection()));
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorPVersionMessage();
    }

    @Override
    public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorPVersionMessage();
    }

    /**
     * Works on the single message held in the bag given to the constructor.
     */
    private void handleDescriptorPVersionMessage() {
        // Skips the first data byte, so 3 data bytes give a value of bytes 1 and 2. A 1-byte
        // message yields an empty array, and an empty data array makes copyOfRange throw because
        // index 1 is past its end.
        byte[] value = Arrays.copyOfRange(bag.message().data(), 1, bag.message().data().length);
        String pVersion = CalnevanMessageUtils.pVersionFromLittleEndian(value);
        participantService.updateConnectedParticipantPVersion(bag.connection(), pVersion);
    }
}
