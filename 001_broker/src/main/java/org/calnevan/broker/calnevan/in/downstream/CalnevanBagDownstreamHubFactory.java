/*
 * Turns each message arriving on a hub-side downstream connection into a bag that validates the
 * message, picks its route and builds its response. Besides the local pairing and link messages,
 * it covers system queries, ping, enable and disable, node table and feature enumeration, and
 * string access. createCalnevanBag switches on the unsigned type and, for link messages, on the
 * subtype. The nine services held in final fields are only passed on to the bags.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.broker.calnevan.in.CalnevanUnknownMessageBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorPVersionBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorProdStringBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorUidBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorUserStringBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanLogoffBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanLogonAckHubBag;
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
import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.broker.services.CalnevanSurveillanceService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBagFactory;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanIgnoreBag;
import org.calnevan.springbidib.calnevan.in.bag.downstream.CalnevanStringGetBag;
import org.calnevan.springbidib.calnevan.in.bag.downstream.CalnevanStringSetBag;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanFeatureService;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * Every type without a case, and every unknown link subtype, becomes a CalnevanUnknownMessageBag
 * here, whereas the avatar factory uses a raw message bag for unknown top-level types.
 */
public class CalnevanBagDownstreamHubFactory implements CalnevanBagFactory {
    /**
     * Shared by the feature get-all, get-next, get and set bags and by the string-set bag, so any
     * state this service keeps is common to all of them.
     */
    private final CalnevanFeatureService featureService;
    /**
     * Given to both ping bags, the enable, disable, node table get-all and get-next bags, and the
     * hub logon ack bag.
     */
    private final CalnevanNodeTabService nodeTabService;
    /**
     * Given to both ping bags, the identify, magic, software version, enable, disable and
     * node-changed-ack bags.
     */
    private final CalnevanHubService hubService;
    private final CalnevanDescriptorService descriptorService;
    private final CalnevanMasterDataService masterDataService;
    private final CalnevanParticipantService participantService;
    private final NetCalnevanAcceptClientService acceptClientService;
    private final NetCalnevanInitiativePairingService initiativePairingService;
    private final CalnevanSurveillanceService surveillanceService;

    /**
     * The parameters come in a different order from the fields, so callers must pass arguments in
     * the order declared here.
     */
    public CalnevanBagDownstreamHubFactory(CalnevanDescriptorService descriptorService,
            CalnevanMasterDataService masterDataService, CalnevanParticipantService participantService,
            NetCalnevanAcceptClientService acceptClientService,
            CalnevanFeatureService featureService, CalnevanHubService hubService,
            NetCalnevanInitiativePairingService initiativePairingService, CalnevanNodeTabService nodeTabService,
            CalnevanSurveillanceService surveillanceService) {
        this.featureService = featureService;
        this.nodeTabService = nodeTabService;
        this.hubService = hubService;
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

        // The mask turns the type into an int from 0 to 255 before it is matched against the
        // constant labels.
        int msgType = message.msgType() & 0xFF;
        switch (msgType) {
            // Both ping types take the node table and hub services, and the enable and disable
            // cases below take the same pair.
            case CalnevanMessages.MSG_SYS_PING ->
                bag = new CalnevanSysPingBag(connection, message, nodeTabService, hubService);
            case CalnevanMessages.MSG_LOCAL_PING ->
                bag = new CalnevanLocalPingBag(connection, message, nodeTabService, hubService);
            // Clock messages get a CalnevanIgnoreBag labelled MSG_SYS_CLOCK rather than a bag of
            // their own.
            case CalnevanMessages.MSG_SYS_CLOCK ->
                bag = new CalnevanIgnoreBag(connection, message, "MSG_SYS_CLOCK");
            case CalnevanMessages.MSG_SYS_IDENTIFY ->
                bag = new CalnevanSysIdentifyBag(connection, message, hubService);
            // The protocol version and the unique id come from the descriptor service, while
            // identify, magic and software version come from the hub service.
            case CalnevanMessages.MSG_SYS_GET_P_VERSION ->
                bag = new CalnevanSysGetPVersionBag(connection, message, descriptorService);
            case CalnevanMessages.MSG_SYS_GET_MAGIC ->
                bag = new CalnevanSysGetMagicBag(connection, message, hubService);
            case CalnevanMessages.MSG_SYS_GET_UNIQUE_ID ->
                bag = new CalnevanSysGetUniqueIdBag(connection, message, descriptorService);
            case CalnevanMessages.MSG_SYS_ENABLE ->
                bag = new CalnevanSysEnableBag(connection, message, nodeTabService, hubService);
            case CalnevanMessages.MSG_SYS_GET_SW_VERSION ->
                bag = new CalnevanSysGetSwVersionBag(connection, message, hubService);
            // The node table get-all and get-next bags both use nodeTabService, so any position
            // kept between the two calls lives in that service.
            case CalnevanMessages.MSG_NODETAB_GETALL ->
                bag = new CalnevanNodeTabGetAllBag(connection, message, nodeTabService);
            case CalnevanMessages.MSG_NODETAB_GETNEXT ->
                bag = new CalnevanNodeTabGetNextBag(connection, message, nodeTabService);
            case CalnevanMessages.MSG_NODE_CHANGED_ACK ->
                bag = new CalnevanNodeChangedAckBag(connection, message, hubService);
            // All four feature messages share featureService, and the get-next result depends on
            // what that service holds, not on the message.
            case CalnevanMessages.MSG_FEATURE_GETALL ->
                bag = new CalnevanFeatureGetAllBag(connection, message, featureService);
            case CalnevanMessages.MSG_FEATURE_GETNEXT ->
                bag = new CalnevanFeatureGetNextBag(connection, message, featureService);
            case CalnevanMessages.MSG_FEATURE_GET ->
                bag = new CalnevanFeatureGetBag(connection, message, featureService);
            case CalnevanMessages.MSG_FEATURE_SET ->
                bag = new CalnevanFeatureSetBag(connection, message, featureService);
            // String get reads through the descriptor service, and string set receives the feature
            // service as well.
            case CalnevanMessages.MSG_STRING_GET ->
                bag = new CalnevanStringGetBag(connection, message, descriptorService);
            case CalnevanMessages.MSG_STRING_SET ->
                bag = new CalnevanStringSetBag(connection, message, featureService, descriptorService);
            case CalnevanMessages.MSG_SYS_DISABLE ->
                bag = new CalnevanSysDisableBag(connection, message, nodeTabService, hubService);
            // From here on, the local protocol messages match the avatar factory, except for
            // logoff, which only this factory handles, and the logon ack variant.
            case CalnevanMessages.MSG_LOCAL_PROTOCOL_SIGNATURE ->
                bag = new NetCalnevanProtocolSignatureBag(connection, message, descriptorService, masterDataService,
                        participantService);
            case CalnevanMessages.MSG_LOCAL_LOGOFF ->
                bag = new NetCalnevanLogoffBag(connection, message, descriptorService, masterDataService,
                        participantService);
            case CalnevanMessages.MSG_LOCAL_LOGON_REJECTED ->
                bag = new NetCalnevanLogonRejectedBag(connection, message, descriptorService,
                        masterDataService, participantService);
            // The hub variant of the logon ack bag also receives nodeTabService, which the avatar
            // variant does not.
            case CalnevanMessages.MSG_LOCAL_LOGON_ACK ->
                bag = new NetCalnevanLogonAckHubBag(connection, message, descriptorService,
                        masterDataService, participantService, nodeTabService);
            // A block arm is needed because the inner switch expression assigns bag as a
            // statement, and the subtypes map to the same bags as in the avatar factory.
            case CalnevanMessages.MSG_LOCAL_LINK -> {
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
                    case CalnevanMessages.CALNEVAN_LINK_NODE_AVAILABLE -> new NetCalnevanNodeAvailableBag(connection, message);
                    case CalnevanMessages.CALNEVAN_LINK_NODE_UNAVAILABLE -> new NetCalnevanNodeUnavailableBag(connection, message);
                    case CalnevanMessages.CALNEVAN_LINK_PAIRING_REQUEST ->
                        new NetCalnevanPairingRequestBag(connection, message, descriptorService, masterDataService,
                                participantService, acceptClientService, surveillanceService);
                    case CalnevanMessages.CALNEVAN_LINK_STATUS_PAIRED ->
                        new NetCalnevanStatusPairedBag(connection, message, descriptorService, masterDataService,
                                participantService, initiativePairingService, surveillanceService);
                    case CalnevanMessages.CALNEVAN_LINK_STATUS_UNPAIRED ->
                        new NetCalnevanStatusUnpairedBag(connection, message, descriptorService, masterDataService,
                                participantService, initiativePairingService);
                    // An unknown link subtype falls back to the unknown message bag, just as an
                    // unknown type does in the default arm below.
                    default -> new CalnevanUnknownMessageBag(connection, message);
                };
            }
            // Every path assigns bag, and this factory never builds a raw message bag.
            default -> {
                bag = new CalnevanUnknownMessageBag(connection, message);
            }
        }
        return bag;
    }
}
