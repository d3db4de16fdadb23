/*
 * Action that sends the own protocol signature to the partner. It reads the outbound channel, the
 * connection id and the signature text from the extended state and hands one signature message to
 * send. The values are not checked, so whatever string is stored under the own-signature key goes
 * out.
 */
package org.calnevan.springbidib.statemachine.action.pairing;

import java.util.Map;

import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanProtocolSignatureMessage;
import org.calnevan.springbidib.statemachine.CalnevanStateMachineConstants;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.statemachine.action.CalnevanActionAbstract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public class NetCalnevanProtocolSignatureAction extends CalnevanActionAbstract implements Action<CalnevanStates, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanProtocolSignatureAction.class);

    @Override
    public void execute(StateContext<CalnevanStates, String> context) {
        LOGGER.debug("start: {}", getClass().getSimpleName());
        Map<Object, Object> smVars = context.getExtendedState().getVariables();
        MessageChannel outChannel = (MessageChannel) smVars.get(CalnevanStateMachineConstants.TO_BROKER_CHANNEL_SM_KEY);
        String connection = (String) smVars.get(CalnevanStateMachineConstants.CONNECTION_SM_KEY);
        String signature = (String) smVars.get(CalnevanStateMachineConstants.SIGNATURE_OWN_CNT_KEY);
        send(outChannel, new NetCalnevanProtocolSignatureMessage(signature), connection);
    }
}
