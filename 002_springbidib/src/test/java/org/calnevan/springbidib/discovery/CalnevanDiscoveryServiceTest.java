/*
 * Checks that a discovery service that was never started can be shut down without exceptions.
 */
package org.calnevan.springbidib.discovery;

import static org.assertj.core.api.Assertions.assertThatCode;

import org.junit.jupiter.api.Test;

class CalnevanDiscoveryServiceTest {

    @Test
    void aServiceStoppedBeforeItsStartStopsQuietly() {
        // The service is built with null collaborators and port 0, and it is never started.
        CalnevanDiscoveryService discoveryService =
            new CalnevanDiscoveryService(new CalnevanDiscoveryListener(null), null, 0, null);

        // as the context does on destroy
        assertThatCode(discoveryService::unregisterServiceListener).doesNotThrowAnyException();
        assertThatCode(discoveryService::close).doesNotThrowAnyException();
    }
}
