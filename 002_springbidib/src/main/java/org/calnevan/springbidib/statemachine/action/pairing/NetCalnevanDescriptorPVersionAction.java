/*
 * Action that records the partner's protocol version. It needs the partner descriptor that
 * NetCalnevanDescriptorUidAction creates when the UID arrives, and a message that passes the
 * p-version validator. It then replaces that descriptor in the extended state with a copy carrying
 * the version; otherwise it logs a warning and changes nothing.
 */
package org.calnevan.springbidib.statemachine.action.pairing;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.in.validator.netbidib.NetCalnevanDescriptorPVersionValidator;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.statemachine.CalnevanStateMachineConstants;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.statemachine.action.CalnevanActionAbstract;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public class NetCalnevanDescriptorPVersionAction extends CalnevanActionAbstract implements Action<CalnevanStates, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanDescriptorPVersionAction.class);

    @Override
    public void execute(StateContext<CalnevanStates, String> context) {
        LOGGER.debug("start: {}", getClass().getSimpleName());
        Map<Object, Object> smVars = context.getExtendedState().getVariables();
        CalnevanMessage message = CalnevanMessageUtils.createCalnevanMessage((byte[]) smVars.get(CalnevanStateMachineConstants.PAYLOAD_SM_KEY));
        CalnevanDescriptor2 theirDescriptor = (CalnevanDescriptor2) smVars.get(CalnevanStateMachineConstants.DESCRIPTOR_THEIR_CNT_KEY);
        // With no prior UID there is no descriptor to extend, so a p-version that arrives first is
        // dropped.
        if (theirDescriptor == null || !new NetCalnevanDescriptorPVersionValidator().validate(message)) {
            LOGGER.warn("invalid p-version of partner");
            return;
        }
        // The data is [subtype, minor, major, ...], and skipping the subtype gives e.g. {8, 0},
        // which reads as "0.8". withPVersion yields a new descriptor, so the result must be put
        // back into the variables.
        smVars.put(CalnevanStateMachineConstants.DESCRIPTOR_THEIR_CNT_KEY, theirDescriptor.withPVersion(Optional.of(CalnevanMessageUtils.pVersionFromLittleEndian(Arrays.copyOfRange(message.data(), 1, message.data().length)))));
    }
}
