package org.calnevan.broker.calnevan.in.upstream;

import org.calnevan.broker.calnevan.in.CalnevanUnknownMessageBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorPVersionBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorProdStringBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorUidBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanDescriptorUserStringBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanLogoffBag;
import org.calnevan.broker.calnevan.in.pairing.NetCalnevanLogonBag;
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
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public class CalnevanBagUpstreamNodeFactory implements CalnevanBagFactory {
    private final CalnevanDescriptorService descriptorService;
    private final CalnevanMasterDataService masterDataService;
    private final CalnevanParticipantService participantService;
    private final NetCalnevanAcceptClientService acceptClientService;
    private final CalnevanHubService hubService;
    private final NetCalnevanInitiativePairingService initiativePairingService;
    private final CalnevanNodeTabService nodeTabService;
    private final CalnevanSurveillanceService surveillanceService;

    public CalnevanBagUpstreamNodeFactory(CalnevanDescriptorService descriptorService,
                                       CalnevanMasterDataService masterDataService,
                                       CalnevanParticipantService participantService,
                                       NetCalnevanAcceptClientService acceptClientService,
                                       CalnevanHubService hubService,
                                       NetCalnevanInitiativePairingService initiativePairingService,
                                       CalnevanNodeTabService nodeTabService,
                                       CalnevanSurveillanceService surveillanceService) {

        this.descriptorService = descriptorService;
        this.masterDataService = masterDataService;
        this.participantService = participantService;
        this.acceptClientService = acceptClientService;
        this.hubService = hubService;
        this.initiativePairingService = initiativePairingService;
        this.nodeTabService = nodeTabService;
        this.surveillanceService = surveillanceService;
    }

    @Override
    public CalnevanBag createCalnevanBag(String connection, CalnevanMessage message) {

        final int msgType = message.msgType() & 0xFF;

        CalnevanBag result;

        // @formatter:off
        switch (msgType) {
            case 240 -> result = new NetCalnevanLogonBag(connection, message, descriptorService,
                masterDataService, participantService, nodeTabService);
            case 242 -> result = new NetCalnevanLogoffBag(connection, message, descriptorService,
                masterDataService, participantService);
            case 255 -> {
                final int subtype = message.subtype();
                result = switch (subtype) {
                    case 129 -> new NetCalnevanNodeUnavailableBag(connection, message);
                    case 130 -> new NetCalnevanNodeAvailableBag(connection, message);
                    case 255 -> new NetCalnevanDescriptorUidBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    case 128 -> new NetCalnevanDescriptorPVersionBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    case 0 -> new NetCalnevanDescriptorProdStringBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    case 1 -> new NetCalnevanDescriptorUserStringBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    case 252 -> new NetCalnevanPairingRequestBag(
                        connection, message, descriptorService, masterDataService, participantService,
                        acceptClientService, surveillanceService);
                    case 254 -> new NetCalnevanStatusPairedBag(
                        connection, message, descriptorService, masterDataService, participantService,
                        initiativePairingService, surveillanceService);
                    case 253 -> new NetCalnevanStatusUnpairedBag(
                        connection, message, descriptorService, masterDataService, participantService,
                        initiativePairingService);
                    default -> new CalnevanUnknownMessageBag(connection, message);
                };
            }
            case 254 -> result = new NetCalnevanProtocolSignatureBag(connection, message,
                descriptorService, masterDataService, participantService);

            case 241 -> result = new CalnevanLocalPongBag(connection, message);
            case 129 -> result = new CalnevanSysMagicBag(connection, message,
                nodeTabService, hubService);
            case 141 -> result = new CalnevanNodeNewBag(connection, message,
                nodeTabService, hubService);
            case 140 -> result = new CalnevanNodeLostBag(connection, message,
                nodeTabService, hubService);
            default -> result = new CalnevanGenericUpstreamMessageBag(connection, message, nodeTabService);
        };
        // @formatter:on

        return result;
    }
}
