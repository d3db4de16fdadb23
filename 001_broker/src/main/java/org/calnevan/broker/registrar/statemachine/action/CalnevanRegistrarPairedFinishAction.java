/*
 * Final action for a successful pairing. It reads the outgoing channel, the own and peer
 * descriptors, the connection and the response future from the machine's extended state. It sends
 * a logoff carrying the own UID, then completes the REST request's future with an ADMITTED result
 * that holds the peer's descriptor. If sending fails, the catch block still completes the future
 * with the same result.
 */
package org.calnevan.broker.registrar.statemachine.action;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.calnevan.broker.registrar.rest.CalnevanRegistrarResult;
import org.calnevan.springbidib.calnevan.out.netbidib.NetCalnevanLogoffMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.rest.CalnevanResult;
import org.calnevan.springbidib.rest.CalnevanResultSumming;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.statemachine.action.CalnevanActionAbstract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public class CalnevanRegistrarPairedFinishAction extends CalnevanActionAbstract implements Action<CalnevanStates, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanRegistrarPairedFinishAction.class);

    @Override
    public void execute(StateContext<CalnevanStates, String> context) {
        try {
            LOGGER.debug("start: {}", getClass().getSimpleName());
            Map<Object, Object> smVars = context.getExtendedState().getVariables();
            sendLastMessages(smVars);
            CalnevanResult result = computeResult(smVars);

            // return answer to the REST request
            LOGGER.debug("now we publish Registrars result: {}", result);
            CompletableFuture<CalnevanResult> responseFuture =
                (CompletableFuture) context.getExtendedState().getVariables().get("RESPONSE_FUTURE_SM_KEY");
            // Completing the future releases whoever is waiting on it for the REST answer. If the
            // future is already done, complete returns false and the earlier value stays.
            responseFuture.complete(result);
        } catch (Exception e) {
            LOGGER.error("could not process action - {}", e.getLocalizedMessage());
            // the result is decided: a failed last message must not leave the REST request waiting
            Map<Object, Object> smVars = context.getExtendedState().getVariables();
            ((CompletableFuture) smVars.get("RESPONSE_FUTURE_SM_KEY")).complete(computeResult(smVars));
        }
    }

    private void sendLastMessages(Map<Object, Object> smVars) {
        // now send the NetCalnevanLogoffMessage
        MessageChannel outChannel = (MessageChannel) smVars.get("TO_BROKER_CHANNEL_SM_KEY");
        CalnevanDescriptor2 ownDescriptor = (CalnevanDescriptor2) smVars.get("DESCRIPTOR_OWN_CNT_KEY");
        String connection = (String) smVars.get("CONNECTION_SM_KEY");

        // ownDescriptor must be present; if it is null this throws, no logoff is sent, and execute
        // falls through to its catch.
        String ownUid = ownDescriptor.uid();

        send(outChannel, new NetCalnevanLogoffMessage(ownUid), connection);
    }

    private CalnevanResult computeResult(Map<Object, Object> smVars) {

        CalnevanDescriptor2 descriptor = (CalnevanDescriptor2) smVars.get("DESCRIPTOR_THEIR_CNT_KEY");
        // The result always describes the peer, taken from the "their" descriptor, never this
        // side's own descriptor. If that variable is null, the result carries a null descriptor.
        return new CalnevanRegistrarResult(descriptor, CalnevanResultSumming.ADMITTED);
    }
}
