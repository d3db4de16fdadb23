/*
 * Answers a protocol signature message from the remote station. From the connected state it sends
 * our signature, then four descriptor messages for our UID, protocol version, product string and
 * user string, and moves the connection to protocol negotiated. The paired, unpaired and logon
 * states run the same sequence, so a new signature restarts negotiation there. The negotiated,
 * identified and broker states only log the repeat at debug level, and the remaining states warn
 * through the base class.
 */
package org.calnevan.broker.calnevan.pairing.resolver;

import org.calnevan.broker.calnevan.NetCalnevanConnectionHandler;
import org.calnevan.broker.calnevan.state.NetCalnevanBrokerState;
import org.calnevan.broker.calnevan.state.NetCalnevanParticipantIdentifiedState;
import org.calnevan.broker.calnevan.state.NetCalnevanProtocolNegotiatedState;
import org.calnevan.broker.services.CalnevanMasterDataService;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorPVersionMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorProdStringMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorUidMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorUserStringMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanProtocolSignatureMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanParticipantService;

public class NetCalnevanProtocolSignatureMessageResolver extends NetCalnevanStateResolverAbstract {

    // @formatter:off
    public NetCalnevanProtocolSignatureMessageResolver(CalnevanBag bag,
                                                     CalnevanDescriptorService descriptorService,
                                                     CalnevanMasterDataService masterDataService,
                                                     CalnevanParticipantService participantService) {
        super(bag, descriptorService, masterDataService, participantService);
    }
    // @formatter:on

    @Override
    public void resolveConnectedState(NetCalnevanConnectionHandler connectionHandler) {
        // The signature goes first, and the descriptors follow in a fixed order on the same
        // connection.
        connectionHandler.sendToRemoteStation(bag.connection(),
                                              new NetCalnevanProtocolSignatureMessage(masterDataService.getNetCalnevanSignature()));

        connectionHandler.sendToRemoteStation(bag.connection(),
                                              new NetCalnevanDescriptorUidMessage(descriptorService.ownUid()));
        connectionHandler.sendToRemoteStation(bag.connection(),
                                              new NetCalnevanDescriptorPVersionMessage(descriptorService.ownPVersion()));
        connectionHandler.sendToRemoteStation(bag.connection(),
                                              new NetCalnevanDescriptorProdStringMessage(descriptorService.ownProdString()));
        connectionHandler.sendToRemoteStation(bag.connection(),
                                              new NetCalnevanDescriptorUserStringMessage(descriptorService.ownUserString()));
        // The state changes only after all five messages have been handed to the handler.
        connectionHandler.changeState(bag.connection(), new NetCalnevanProtocolNegotiatedState());
    }

    @Override
    public void resolveProtocolNegotiatedState(NetCalnevanConnectionHandler connectionHandler) {
        // A repeated signature after negotiation is ignored with a debug log, and no descriptors
        // are resent.
        logIgnoring(NetCalnevanProtocolNegotiatedState.class);
    }

    @Override
    public void resolveParticipantIdentifiedState(NetCalnevanConnectionHandler connectionHandler) {
        logIgnoring(NetCalnevanParticipantIdentifiedState.class);
    }

    @Override
    public void resolveStatusPairedState(NetCalnevanConnectionHandler connectionHandler) {
        // A signature in the paired state repeats the whole connected-state sequence and sets the
        // state back to protocol negotiated, which leaves the paired state.
        resolveConnectedState(connectionHandler);
    }

    @Override
    public void resolveStatusUnpairedState(NetCalnevanConnectionHandler connectionHandler) {
        // Same restart as for the paired state, ending in protocol negotiated.
        resolveConnectedState(connectionHandler);
    }

    @Override
    public void resolveLogonState(NetCalnevanConnectionHandler connectionHandler) {
        // A signature during logon also restarts negotiation from the beginning.
        resolveConnectedState(connectionHandler);
    }

    @Override
    public void resolveBrokerState(NetCalnevanConnectionHandler connectionHandler) {
        /* we ignore the signature request when we are already on local broker */
        logIgnoring(NetCalnevanBrokerState.class);
    }

}
