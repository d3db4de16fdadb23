/*
 * Action that sends a pairing request naming both sides: the own UID, the partner's UID and a
 * timeout byte. These are read from extended-state variables together with the outbound channel
 * and the connection. Nothing is checked, so the partner descriptor and the timeout must be stored
 * before it runs.
 */
package org.calnevan.springbidib.statemachine.action.pairing;

import java.util.Map;
import java.util.Optional;

import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanPairingRequestMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.statemachine.CalnevanStateMachineConstants;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.statemachine.action.CalnevanActionAbstract;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public class NetCalnevanPairingRequestAction extends CalnevanActionAbstract implements Action<CalnevanStates, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanPairingRequestAction.class);

    @Override
    public void execute(StateContext<CalnevanStates, String> context) {
        LOGGER.debug("start: {}", getClass().getSimpleName());
        Map<Object, Object> smVars = context.getExtendedState().getVariables();
        MessageChannel outChannel = (MessageChannel) smVars.get(CalnevanStateMachineConstants.TO_BROKER_CHANNEL_SM_KEY);
        String connection = (String) smVars.get(CalnevanStateMachineConstants.CONNECTION_SM_KEY);
        CalnevanDescriptor2 ownDescriptor = (CalnevanDescriptor2) smVars.get(CalnevanStateMachineConstants.DESCRIPTOR_OWN_CNT_KEY);
        CalnevanDescriptor2 theirDescriptor = (CalnevanDescriptor2) smVars.get(CalnevanStateMachineConstants.DESCRIPTOR_THEIR_CNT_KEY);
        // The partner UID is stored as hex text and parsed back to bytes here, while the own UID
        // is passed on as text.
        byte[] theirUid = CalnevanByteUtils.parseHex(theirDescriptor.uid());
        // The timeout must be present as an Integer. The byte cast keeps only the low 8 bits: 0 to
        // 255 fit in one byte, and 300 would go out as 44.
        int timeout = (Integer) smVars.get(CalnevanStateMachineConstants.PAIRING_REQUEST_TIME_OUT_CNT_KEY);
        send(outChannel, new NetCalnevanPairingRequestMessage(ownDescriptor.uid(), theirUid, Optional.of((byte) timeout)), connection);
    }
}
