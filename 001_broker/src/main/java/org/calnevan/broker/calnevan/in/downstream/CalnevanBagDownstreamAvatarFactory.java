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
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public class CalnevanBagDownstreamAvatarFactory implements CalnevanBagFactory {
    private final CalnevanDescriptorService descriptorService;
    private final CalnevanMasterDataService masterDataService;
    private final CalnevanParticipantService participantService;
    private final NetCalnevanAcceptClientService acceptClientService;
    private final NetCalnevanInitiativePairingService initiativePairingService;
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

        int msgType = message.msgType() & 0xFF;
        switch (msgType) {
            case 254:
                bag = new NetCalnevanProtocolSignatureBag(connection, message, descriptorService, masterDataService,
                        participantService);
                break;
            case 114:
                bag = new NetCalnevanLogonRejectedBag(connection, message, descriptorService,
                        masterDataService, participantService);
                break;
            case 112:
                bag = new NetCalnevanLogonAckAvatarBag(connection, message, descriptorService,
                        masterDataService, participantService);
                break;
            case 255:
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
                        new NetCalnevanStatusPairedBag(connection, message, descriptorService,
                                masterDataService, participantService, initiativePairingService,
                                surveillanceService);
                    case 253 ->
                        new NetCalnevanStatusUnpairedBag(connection, message, descriptorService,
                                masterDataService, participantService, initiativePairingService);
                    default -> new CalnevanUnknownMessageBag(connection, message);
                };
                break;
            default:
                bag = new CalnevanRawMessageBag(connection, message);
                break;
        }
        return bag;
    }
}
