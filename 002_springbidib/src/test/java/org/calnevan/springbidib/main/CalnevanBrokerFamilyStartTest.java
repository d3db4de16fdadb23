/*
 * Boots the whole application under the junit-test profile. It checks that the state machine beans
 * and the static message settings are in place, and that the own descriptor file is written on
 * first use.
 */
package org.calnevan.springbidib.main;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.UUID;

import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.statemachine.CalnevanIncomingStatemachineHandler;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The broker family start comes up with the registrar state machine of beans.xml, its data below the temporary folder.
 */
@SpringBootTest(classes = CalnevanBrokerFamilyApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("junit-test")
class CalnevanBrokerFamilyStartTest {

    /**
     * A random folder name keeps each run apart from earlier data under the temporary folder.
     */
    private static final String FILE_BASE = "calnevan-family-test-" + UUID.randomUUID();

    @Autowired
    ApplicationContext context;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // The property is registered before the context starts, so the descriptor file is written
        // below this folder.
        registry.add("base-data.file-base", () -> FILE_BASE);
    }

    @Test
    void startsWithTheStateMachineAndTheSettings() {
        assertThat(context.getBean(CalnevanIncomingStatemachineHandler.class)).isNotNull();
        assertThat(context.containsBean("stateMachineRegistrar")).isTrue();
        // EMITTER is a static field, so its value shows that the configured settings reached
        // CalnevanMessageUtils during start.
        assertThat(CalnevanMessageUtils.EMITTER).isEqualTo("CalneVan");
        // the own descriptor is made and stored on its first use
        context.getBean(CalnevanDescriptorService.class).ownUid();
        assertThat(Path.of(System.getProperty("java.io.tmpdir"), FILE_BASE, "data", "DescriptorCore.yml")).exists();
    }
}
