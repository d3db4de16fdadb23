/*
 * Logs the machine's lifecycle, transitions, rejected events, errors and extended-state changes
 * without altering its behavior. Spring calls these callbacks once the listener is registered, and
 * the transition start and end callbacks share a single formatter.
 */
package org.calnevan.springbidib.statemachine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.transition.Transition;

public class CalnevanStateMachineListener extends StateMachineListenerAdapter<CalnevanStates, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanStateMachineListener.class);

    @Override
    public void eventNotAccepted(Message<String> event) {
        LOGGER.warn("######### event not accepted: {}", event.getPayload());
    }

    @Override
    public void transitionStarted(Transition<CalnevanStates, String> transition) {
        log(transition,"started");
    }

    @Override
    public void transitionEnded(Transition<CalnevanStates, String> transition) {
        log(transition,"ended");
    }

    /**
     * A transition without a trigger or event, or without a source, is shown as "-"; the target is
     * read without a null check.
     */
    private void log(Transition<CalnevanStates, String> transition, String action) {
        String trigger;
        if (((transition.getTrigger() == null) || (transition.getTrigger().getEvent() == null))) {
            trigger = "-";
        } else {
            trigger = transition.getTrigger().getEvent().toString();
        }

        String from = ((transition.getSource() == null) ? "-" : transition.getSource().getId().toString());
        String to = transition.getTarget().getId().toString();

        LOGGER.debug("######### transition trigger {} from {} to {} {}", trigger, from, to, action);
    }

    @Override
    public void stateMachineStarted(StateMachine<CalnevanStates, String> stateMachine) {
        LOGGER.debug("######### state machine {} started", stateMachine.getId());
    }

    @Override
    public void stateMachineStopped(StateMachine<CalnevanStates, String> stateMachine) {
        LOGGER.debug("######### state machine {} stopped", stateMachine.getId());
    }

    @Override
    public void stateMachineError(StateMachine<CalnevanStates, String> stateMachine, Exception exception) {
        // Only the exception message is logged, not its stack trace.
        LOGGER.error("######### state machine {} with error {}", stateMachine.getId(), exception.getLocalizedMessage());
    }

    @Override
    public void extendedStateChanged(Object key, Object value) {
        // Each variable put is logged, including the values written while a docket is set up.
        LOGGER.debug("######### extended state changed key {} value {}", key, value);
    }
}
