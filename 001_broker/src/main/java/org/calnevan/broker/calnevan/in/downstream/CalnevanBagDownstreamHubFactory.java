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
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanFeatureService;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public class CalnevanBagDownstreamHubFactory implements CalnevanBagFactory {
    private final CalnevanFeatureService featureService;
    private final CalnevanNodeTabService nodeTabService;
    private final CalnevanHubService hubService;
    private final CalnevanDescriptorService descriptorService;
    private final CalnevanMasterDataService masterDataService;
    private final CalnevanParticipantService participantService;
    private final NetCalnevanAcceptClientService acceptClientService;
    private final NetCalnevanInitiativePairingService initiativePairingService;
    private final CalnevanSurveillanceService surveillanceService;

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

        int msgType = message.msgType() & 0xFF;
        switch (msgType) {
            case 7 ->
                bag = new CalnevanSysPingBag(connection, message, nodeTabService, hubService);
            case 113 ->
                bag = new CalnevanLocalPingBag(connection, message, nodeTabService, hubService);
            case 24 ->
                bag = new CalnevanIgnoreBag(connection, message, "MSG_SYS_CLOCK");
            case 8 ->
                bag = new CalnevanSysIdentifyBag(connection, message, hubService);
            case 2 ->
                bag = new CalnevanSysGetPVersionBag(connection, message, descriptorService);
            case 1 ->
                bag = new CalnevanSysGetMagicBag(connection, message, hubService);
            case 5 ->
                bag = new CalnevanSysGetUniqueIdBag(connection, message, descriptorService);
            case 3 ->
                bag = new CalnevanSysEnableBag(connection, message, nodeTabService, hubService);
            case 6 ->
                bag = new CalnevanSysGetSwVersionBag(connection, message, hubService);
            case 11 ->
                bag = new CalnevanNodeTabGetAllBag(connection, message, nodeTabService);
            case 12 ->
                bag = new CalnevanNodeTabGetNextBag(connection, message, nodeTabService);
            case 13 ->
                bag = new CalnevanNodeChangedAckBag(connection, message, hubService);
            case 16 ->
                bag = new CalnevanFeatureGetAllBag(connection, message, featureService);
            case 17 ->
                bag = new CalnevanFeatureGetNextBag(connection, message, featureService);
            case 18 ->
                bag = new CalnevanFeatureGetBag(connection, message, featureService);
            case 19 ->
                bag = new CalnevanFeatureSetBag(connection, message, featureService);
            case 25 ->
                bag = new CalnevanStringGetBag(connection, message, descriptorService);
            case 26 ->
                bag = new CalnevanStringSetBag(connection, message, featureService, descriptorService);
            case 4 ->
                bag = new CalnevanSysDisableBag(connection, message, nodeTabService, hubService);
            case 254 ->
                bag = new NetCalnevanProtocolSignatureBag(connection, message, descriptorService, masterDataService,
                        participantService);
            case 242 ->
                bag = new NetCalnevanLogoffBag(connection, message, descriptorService, masterDataService,
                        participantService);
            case 114 ->
                bag = new NetCalnevanLogonRejectedBag(connection, message, descriptorService,
                        masterDataService, participantService);
            case 112 ->
                bag = new NetCalnevanLogonAckHubBag(connection, message, descriptorService,
                        masterDataService, participantService, nodeTabService);
            case 255 -> {
                int subType = message.subtype();
                bag = switch (subType) {
                    case 255 ->
                        new NetCalnevanDescriptorUidBag(connection, message, descriptorService, masterDataService,
                                participantService);
                    case 128 ->
                        new NetCalnevanDescriptorPVersionBag(connection, message, descriptorService,
                                masterDataService,
                                participantService);
                    case 1 ->
                        new NetCalnevanDescriptorUserStringBag(connection, message, descriptorService,
                                masterDataService,
                                participantService);
                    case 0 ->
                        new NetCalnevanDescriptorProdStringBag(connection, message, descriptorService,
                                masterDataService,
                                participantService);
                    case 130 -> new NetCalnevanNodeAvailableBag(connection, message);
                    case 129 -> new NetCalnevanNodeUnavailableBag(connection, message);
                    case 252 ->
                        new NetCalnevanPairingRequestBag(connection, message, descriptorService, masterDataService,
                                participantService, acceptClientService, surveillanceService);
                    case 254 ->
                        new NetCalnevanStatusPairedBag(connection, message, descriptorService, masterDataService,
                                participantService, initiativePairingService, surveillanceService);
                    case 253 ->
                        new NetCalnevanStatusUnpairedBag(connection, message, descriptorService, masterDataService,
                                participantService, initiativePairingService);
                    default -> new CalnevanUnknownMessageBag(connection, message);
                };
            }
            default -> {
                bag = new CalnevanUnknownMessageBag(connection, message);
            }
        }
        return bag;
    }
}
