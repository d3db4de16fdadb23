/*
 * Runs each registrar finish action against a mocked StateContext whose extended state holds only
 * a pending response future and the other side's descriptor, then checks that the action completed
 * the future. The helper finish builds that state, executes the action and returns the joined
 * result; the test expects ADMITTED from the paired action and DECLINED from the unpaired one.
 */
package org.calnevan.broker.registrar.statemachine.action;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.concurrent.CompletableFuture;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.rest.CalnevanResult;
import org.calnevan.springbidib.rest.CalnevanResultSumming;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.junit.jupiter.api.Test;
import org.springframework.statemachine.ExtendedState;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;
import org.springframework.statemachine.support.DefaultExtendedState;

/**
 * The registrar's decision reaches the waiting REST request even when the last messages can not be sent.
 */
class CalnevanRegistrarFinishActionTest {

    @SuppressWarnings("unchecked")
    private static CalnevanResult finish(Action<CalnevanStates, String> action) {
        // no own descriptor and no channel: the last messages fail
        ExtendedState extendedState = new DefaultExtendedState();
        // Left incomplete here, so only the action under test can complete it.
        CompletableFuture<CalnevanResult> responseFuture = new CompletableFuture<>();
        extendedState.getVariables().put("RESPONSE_FUTURE_SM_KEY", responseFuture);
        extendedState.getVariables().put("DESCRIPTOR_THEIR_CNT_KEY", new CalnevanDescriptor2("0000AB01020381"));
        StateContext<CalnevanStates, String> context = mock(StateContext.class);
        when(context.getExtendedState()).thenReturn(extendedState);

        action.execute(context);

        // Checked before join, so an action that never completes the future fails at once instead
        // of leaving join blocked forever.
        assertThat(responseFuture).isDone();
        return responseFuture.join();
    }

    @Test
    void theResultIsPublishedThoughTheLastMessagesFail() {
        // Each finish call builds a fresh extended state and future, so the two actions cannot see
        // each other's result.
        assertThat(finish(new CalnevanRegistrarPairedFinishAction()).summing()).isEqualTo(CalnevanResultSumming.ADMITTED);
        assertThat(finish(new CalnevanRegistrarUnpairedFinishAction()).summing()).isEqualTo(CalnevanResultSumming.DECLINED);
    }
}
