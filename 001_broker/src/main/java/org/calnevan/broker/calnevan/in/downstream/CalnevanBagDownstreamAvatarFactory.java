/*
 * Turns each message arriving on an avatar-side downstream connection into a bag, the object that
 * later validates the message, picks its route and builds its response. createCalnevanBag switches
 * on the unsigned message type, and link messages get a second switch on their subtype. The six
 * services given to the constructor are only handed on to the bags that need them, so the factory
 * keeps no per-message state of its own.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.in.CalnevanUnknownMessageBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorPVersionBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorProdStringBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorUidBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorUserStringBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanLogonAckAvatarBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanLogonRejectedBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanNodeAvailableBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanNodeUnavailableBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanPairingRequestBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanProtocolSignatureBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanStatusPairedBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanStatusUnpairedBag;
import org.calnevan.broker.calnevan.pairing.NetCalnevanAcceptClientService;
import org.calnevan.broker.calnevan.pairing.NetCalnevanInitiativePairingService;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBagFactory;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * Unlike CalnevanBagDownstreamHubFactory, it has cases only for protocol signature, logon
 * rejected, logon ack and link messages, and every other type becomes a raw message bag.
 */
public class CalnevanBagDownstreamAvatarFactory implements CalnevanBagFactory {
    /**
     * The descriptor, master data and participant services go to every pairing and descriptor bag
     * built below.
     */
    private final CalnevanDescriptorService descriptorService;
    private final CalnevanMasterDataService masterDataService;
    private final CalnevanParticipantService participantService;
    /**
     * Passed only to the pairing request bag.
     */
    private final NetCalnevanAcceptClientService acceptClientService;
    /**
     * Passed only to the status paired and status unpaired bags.
     */
    private final NetCalnevanInitiativePairingService initiativePairingService;
    /**
     * Passed to the pairing request and status paired bags, but not to status unpaired.
     */
    private final CalnevanSurveillanceService surveillanceService;

    public CalnevanBagDownstreamAvatarFactory(CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService,
            NetCalnevanAcceptClientService acceptClientService, NetCalnevanInitiativePairingService initiativePairingService,
            CalnevanSurveillanceService surveillanceService) {
        this.descriptorService = descriptorService;
        this.masterDataService = masterDataService;
        this.participantService = participantService;
        this.acceptClientService = acceptClientService;
        this.initiativePairingService = initiativePairingService;
        this.surveillanceService = surveillanceService;
    }

    @Override
    public CalnevanBag createCalnevanBag(String connection, CalnevanMessage message) {
        CalnevanBag bag;

        // Masking keeps the low eight bits as an int from 0 to 255, so a type held as a negative
        // byte, e.g. -128, is compared as 128 against the case labels.
        int msgType = message.msgType() & 0xFF;
        switch (msgType) {
            case CalnevanMessages.MSG_LOCAL_PROTOCOL_SIGNATURE:
                bag = new NetCalnevanProtocolSignatureBag(connection, message, descriptorService, masterDataService,
                        participantService);
                break;
            case CalnevanMessages.MSG_LOCAL_LOGON_REJECTED:
                bag = new NetCalnevanLogonRejectedBag(connection, message, descriptorService,
                        masterDataService, participantService);
                break;
            // The avatar variant of the logon ack bag is chosen here, and unlike the hub variant
            // it receives no node table service.
            case CalnevanMessages.MSG_LOCAL_LOGON_ACK:
                bag = new NetCalnevanLogonAckAvatarBag(connection, message, descriptorService,
                        masterDataService, participantService);
                break;
            // Link messages carry their meaning in the subtype, so an inner switch expression
            // assigns bag, and the break after it leaves the outer switch.
            case CalnevanMessages.MSG_LOCAL_LINK:
                // The subtype is compared as returned, without the 0xFF mask applied to the type.
                int subType = message.subtype();
                bag = switch (subType) {
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_UID ->
                        new NetCalnevanDescriptorUidBag(connection, message, descriptorService, masterDataService,
                                participantService);
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_P_VERSION ->
                        new NetCalnevanDescriptorPVersionBag(connection, message, descriptorService,
                                masterDataService,
                                participantService);
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_USER_STRING ->
                        new NetCalnevanDescriptorUserStringBag(connection, message, descriptorService,
                                masterDataService,
                                participantService);
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_PROD_STRING ->
                        new NetCalnevanDescriptorProdStringBag(connection, message, descriptorService,
                                masterDataService,
                                participantService);
                    // The node available and unavailable bags receive only the connection and the
                    // message, with no services.
                    case CalnevanMessages.CALNEVAN_LINK_NODE_AVAILABLE -> new NetCalnevanNodeAvailableBag(connection, message);
                    case CalnevanMessages.CALNEVAN_LINK_NODE_UNAVAILABLE -> new NetCalnevanNodeUnavailableBag(connection, message);
                    // The pairing request bag also receives the accept-client and surveillance
                    // services.
                    case CalnevanMessages.CALNEVAN_LINK_PAIRING_REQUEST ->
                        new NetCalnevanPairingRequestBag(connection, message, descriptorService, masterDataService,
                                participantService, acceptClientService, surveillanceService);
                    // Status paired gets both the initiative pairing service and the surveillance
                    // service, while status unpaired in the next case gets only the initiative
                    // pairing service.
                    case CalnevanMessages.CALNEVAN_LINK_STATUS_PAIRED ->
                        new NetCalnevanStatusPairedBag(connection, message, descriptorService,
                                masterDataService, participantService, initiativePairingService,
                                surveillanceService);
                    case CalnevanMessages.CALNEVAN_LINK_STATUS_UNPAIRED ->
                        new NetCalnevanStatusUnpairedBag(connection, message, descriptorService,
                                masterDataService, participantService, initiativePairingService);
                    // An unrecognised link subtype becomes an unknown message bag, which fails
                    // validation and takes the unknown-message route.
                    default -> new CalnevanUnknownMessageBag(connection, message);
                };
                break;
            // An unrecognised top-level type gets a raw message bag instead, so unknown link
            // subtypes and unknown top-level types end up in different bags.
            default:
                bag = new CalnevanRawMessageBag(connection, message);
                break;
        }
        return bag;
    }
}
