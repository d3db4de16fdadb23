/*
 * Stores the product string that a remote participant sends in a descriptor message, cut to the
 * maximum product-string length. Every handled state decodes the descriptor text from the message
 * data, truncates it and saves it on the participant for the bag's connection. The identified and
 * unpaired states then also post a local pairing-start-update message for that connection. States
 * not overridden here keep the base class behaviour.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.local.CalnevanLocalPairingStartUpdateMessage;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;
import org.calnevan.springbidib.utils.CalnevanDescriptorUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanDescriptorProdStringMessageResolver extends NetCalnevanStateResolverAbstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDescriptorProdStringMessageResolver.class);

    public NetCalnevanDescriptorProdStringMessageResolver(CalnevanBag bag,
            CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService,
            CalnevanParticipantService participantService) {
        super(bag, descriptorService, masterDataService, participantService);
    }

    @Override
    public void resolveConnectedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorProdStringMessage();
    }

    @Override
    public void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorProdStringMessage();
    }

    @Override
    public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorProdStringMessage();
        // Posted only after the stored value is updated, so whatever reacts to the update sees the
        // truncated product string.
        connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingStartUpdateMessage(bag.connection()));
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorProdStringMessage();
    }

    @Override
    public void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorProdStringMessage();
        connectionHandler.sendLocalSimpleMessage(LOGGER, new CalnevanLocalPairingStartUpdateMessage(bag.connection()));
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorProdStringMessage();
    }

    @Override
    public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
        handleDescriptorProdStringMessage();
    }

    private void handleDescriptorProdStringMessage() {
        // Works on the single message held in the bag given to the constructor; the whole data
        // array goes to the descriptor decoder.
        String prodString = CalnevanMessageUtils.descriptor(bag.message().data());
        // StringUtils.truncate returns strings at or under the limit unchanged and keeps only the
        // first limit characters of longer ones, so a string one character too long loses its last
        // character. A null string is passed through as null.
        String cutted =
                StringUtils
                        .truncate(prodString, CalnevanDescriptorUtils.PROD_STRING_MAX_LENGTH);
        participantService.updateConnectedParticipantProdString(bag.connection(), cutted);
    }
}
