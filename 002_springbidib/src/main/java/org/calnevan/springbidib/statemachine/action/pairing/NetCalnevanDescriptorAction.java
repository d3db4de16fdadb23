/*
 * State machine action for the partner's protocol signature. It validates the received payload,
 * stores the partner's signature text in the extended state, and answers with four descriptor
 * messages built from the own descriptor. They go out in the order UID, p-version, product string,
 * user string. The channel, connection, payload and own descriptor all come from extended-state
 * variables; an invalid signature is only logged, and nothing is stored or sent.
 */
package org.calnevan.springbidib.statemachine.action.pairing;

import java.util.Map;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanProtocolSignatureValidator;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorPVersionMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorProdStringMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorUidMessage;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanDescriptorUserStringMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.statemachine.CalnevanStateMachineConstants;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.statemachine.action.CalnevanActionAbstract;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public class NetCalnevanDescriptorAction extends CalnevanActionAbstract implements Action<CalnevanStates, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDescriptorAction.class);

    @Override
    public void execute(StateContext<CalnevanStates, String> context) {
        LOGGER.debug("start: {}", getClass().getSimpleName());
        Map<Object, Object> smVars = context.getExtendedState().getVariables();
        MessageChannel outChannel = (MessageChannel) smVars.get(CalnevanStateMachineConstants.TO_BROKER_CHANNEL_SM_KEY);
        String connection = (String) smVars.get(CalnevanStateMachineConstants.CONNECTION_SM_KEY);
        CalnevanMessage message = CalnevanMessageUtils.createCalnevanMessage((byte[]) smVars.get(CalnevanStateMachineConstants.PAYLOAD_SM_KEY));
        // A fresh validator is created per call. The early return means the partner gets no
        // descriptor messages at all.
        if (!new NetCalnevanProtocolSignatureValidator().validate(message)) {
            // The connection is logged only by its hash code.
            LOGGER.warn("invalid protocol signature of partner - {}", connection.hashCode());
            return;
        }
        // new String(byte[]) decodes with the platform default charset.
        smVars.put(CalnevanStateMachineConstants.SIGNATURE_THEIR_CNT_KEY, new String(message.data()));

        CalnevanDescriptor2 ownDescriptor = (CalnevanDescriptor2) smVars.get(CalnevanStateMachineConstants.DESCRIPTOR_OWN_CNT_KEY);
        send(outChannel, new NetCalnevanDescriptorUidMessage(ownDescriptor.uid()), connection);
        // pVersion, prodString and userString are Optionals and are passed to the messages
        // unchanged.
        send(outChannel, new NetCalnevanDescriptorPVersionMessage(ownDescriptor.pVersion()), connection);
        send(outChannel, new NetCalnevanDescriptorProdStringMessage(ownDescriptor.prodString()), connection);
        send(outChannel, new NetCalnevanDescriptorUserStringMessage(ownDescriptor.userString()), connection);
    }
}
