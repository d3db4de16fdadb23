/*
 * Builds the bag for each message that arrives from a node connection. It first switches on the
 * masked message type and, for local link messages, then on the subtype. It covers pairing traffic
 * (logon, logoff, link, protocol signature) as well as the pong, sys-magic and node-new/lost
 * types. Unlisted types fall back to generic forwarding. The factory holds the shared services
 * only to hand them to the bags. Each bag gets just the services its handling needs, so adding a
 * message type means choosing its services here.
 */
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
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanHubService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

/**
 * Nothing is cached between calls; each call builds one new bag from the connection and message it
 * is given.
 */
public class CalnevanBagUpstreamNodeFactory implements CalnevanBagFactory {
    /**
     * Eight services, set once in the constructor and never called by the factory itself; they are
     * only passed on into bags.
     */
    private final CalnevanDescriptorService descriptorService;
    private final CalnevanMasterDataService masterDataService;
    private final CalnevanParticipantService participantService;
    private final NetCalnevanAcceptClientService acceptClientService;
    private final CalnevanHubService hubService;
    private final NetCalnevanInitiativePairingService initiativePairingService;
    private final CalnevanNodeTabService nodeTabService;
    private final CalnevanSurveillanceService surveillanceService;

    /**
     * Stores the references as given, with no null checks, so a missing service only shows up when
     * a bag that uses it runs.
     */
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

        // Masks to 0 to 255 so that a sign-extended byte matches the non-negative case constants;
        // for example, -127 becomes 129.
        final int msgType = message.msgType() & 0xFF;

        // Left unassigned here. Java's definite-assignment rule then forces every branch below,
        // including both defaults, to set it before the return.
        CalnevanBag result;

        // @formatter:off
        switch (msgType) {
            // Logon is the only pairing bag that also receives the node-table service.
            case CalnevanMessages.MSG_LOCAL_LOGON -> result = new NetCalnevanLogonBag(connection, message, descriptorService,
                masterDataService, participantService, nodeTabService);
            case CalnevanMessages.MSG_LOCAL_LOGOFF -> result = new NetCalnevanLogoffBag(connection, message, descriptorService,
                masterDataService, participantService);
            // Link messages carry a second level of dispatch on the subtype, done with a switch
            // expression so one assignment covers all of them.
            case CalnevanMessages.MSG_LOCAL_LINK -> {
                // The subtype is compared as returned, without the 0xFF mask that msgType gets.
                final int subtype = message.subtype();
                result = switch (subtype) {
                    // The node-available and node-unavailable bags receive no services, only the
                    // connection and message.
                    case CalnevanMessages.CALNEVAN_LINK_NODE_UNAVAILABLE -> new NetCalnevanNodeUnavailableBag(connection, message);
                    case CalnevanMessages.CALNEVAN_LINK_NODE_AVAILABLE -> new NetCalnevanNodeAvailableBag(connection, message);
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_UID -> new NetCalnevanDescriptorUidBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_P_VERSION -> new NetCalnevanDescriptorPVersionBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_PROD_STRING -> new NetCalnevanDescriptorProdStringBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    case CalnevanMessages.CALNEVAN_LINK_DESCRIPTOR_USER_STRING -> new NetCalnevanDescriptorUserStringBag(
                        connection, message, descriptorService, masterDataService, participantService);
                    // The pairing-request bag is the only one that gets the accept-client service;
                    // it shares the surveillance service with the status-paired bag.
                    case CalnevanMessages.CALNEVAN_LINK_PAIRING_REQUEST -> new NetCalnevanPairingRequestBag(
                        connection, message, descriptorService, masterDataService, participantService,
                        acceptClientService, surveillanceService);
                    // Only the status-paired and status-unpaired bags get the initiative-pairing
                    // service.
                    case CalnevanMessages.CALNEVAN_LINK_STATUS_PAIRED -> new NetCalnevanStatusPairedBag(
                        connection, message, descriptorService, masterDataService, participantService,
                        initiativePairingService, surveillanceService);
                    case CalnevanMessages.CALNEVAN_LINK_STATUS_UNPAIRED -> new NetCalnevanStatusUnpairedBag(
                        connection, message, descriptorService, masterDataService, participantService,
                        initiativePairingService);
                    // An unknown link subtype becomes an unknown-message bag. Unknown top-level
                    // types are instead forwarded by the generic bag.
                    default -> new CalnevanUnknownMessageBag(connection, message);
                };
            }
            // Protocol signature is a top-level type, not a link subtype, and gets the three
            // shared services.
            case CalnevanMessages.MSG_LOCAL_PROTOCOL_SIGNATURE -> result = new NetCalnevanProtocolSignatureBag(connection, message,
                descriptorService, masterDataService, participantService);

            // These cases match those of the other upstream factory. Node new and node lost exist
            // only here, and like sys magic they need both the node-table and hub services.
            case CalnevanMessages.MSG_LOCAL_PONG -> result = new CalnevanLocalPongBag(connection, message);
            case CalnevanMessages.MSG_SYS_MAGIC -> result = new CalnevanSysMagicBag(connection, message,
                nodeTabService, hubService);
            case CalnevanMessages.MSG_NODE_NEW -> result = new CalnevanNodeNewBag(connection, message,
                nodeTabService, hubService);
            case CalnevanMessages.MSG_NODE_LOST -> result = new CalnevanNodeLostBag(connection, message,
                nodeTabService, hubService);
            // Every remaining type is forwarded as is, with only the node-table service for
            // address expansion.
            default -> result = new CalnevanGenericUpstreamMessageBag(connection, message, nodeTabService);
        };
        // @formatter:on

        return result;
    }
}
