/*
 * Action that only writes a debug log line, for transitions whose event needs no further handling.
 */
package org.calnevan.springbidib.statemachine.action;

import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public class CalnevanIgnoreAction implements Action<CalnevanStates, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanIgnoreAction.class);

    @Override
    public void execute(StateContext<CalnevanStates, String> context) {
        LOGGER.debug(">>>>>>>>> we ignore it!");
    }
}
