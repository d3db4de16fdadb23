/*
 * Action that starts the partner descriptor. When the received link message passes the UID
 * validator, the UID after the subtype byte is formatted as hex. It is stored as a new descriptor
 * that replaces any earlier partner descriptor. An invalid UID only logs a warning and leaves the
 * state unchanged.
 */
package org.calnevan.springbidib.statemachine.action.pairing;

import java.util.Map;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanDescriptorUidValidator;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.statemachine.CalnevanStateMachineConstants;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.statemachine.action.CalnevanActionAbstract;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public class NetCalnevanDescriptorUidAction extends CalnevanActionAbstract implements Action<CalnevanStates, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDescriptorUidAction.class);

    @Override
    public void execute(StateContext<CalnevanStates, String> context) {
        LOGGER.debug("start: {}", getClass().getSimpleName());
        Map<Object, Object> smVars = context.getExtendedState().getVariables();
        CalnevanMessage message = CalnevanMessageUtils.createCalnevanMessage((byte[]) smVars.get(CalnevanStateMachineConstants.PAYLOAD_SM_KEY));
        if (!new NetCalnevanDescriptorUidValidator().validate(message)) {
            LOGGER.warn("invalid descriptor UID of partner");
            return;
        }
        // leftUidFormatHex takes UID_LENGTH bytes after the subtype byte, and later steps such as
        // the p-version action add fields to this descriptor.
        smVars.put(CalnevanStateMachineConstants.DESCRIPTOR_THEIR_CNT_KEY,
            new CalnevanDescriptor2(CalnevanMessageUtils.leftUidFormatHex(message.data())));
    }
}
