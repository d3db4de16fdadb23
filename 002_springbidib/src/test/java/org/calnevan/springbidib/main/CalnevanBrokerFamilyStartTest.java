package org.calnevan.springbidib.main;

import static org.assertj.core.api.Assertions.assertThat;

import org.calnevan.springbidib.statemachine.CalnevanIncomingStatemachineHandler;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The broker family start comes up with the registrar state machine of beans.xml.
 */
@SpringBootTest(classes = CalnevanBrokerFamilyApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "base-data.file-base=.calnevan/family-test")
class CalnevanBrokerFamilyStartTest {

    @Autowired
    ApplicationContext context;

    @Test
    void startsWithTheStateMachineAndTheSettings() {
        assertThat(context.getBean(CalnevanIncomingStatemachineHandler.class)).isNotNull();
        assertThat(context.containsBean("stateMachineRegistrar")).isTrue();
        assertThat(CalnevanMessageUtils.EMITTER).isEqualTo("CalneVan");
    }
}
