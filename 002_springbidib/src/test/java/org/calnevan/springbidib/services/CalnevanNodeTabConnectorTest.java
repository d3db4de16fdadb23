/*
 * Checks that the local address freed by a node that left is handed out again.
 */
package org.calnevan.springbidib.services;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class CalnevanNodeTabConnectorTest {

    @Test
    void theAddressOfANodeThatLeftIsGivenAgain() {
        CalnevanNodeTabConnector connector = new CalnevanNodeTabConnector();
        connector.initNodeConnector("localhost", 0);
        connector.connect("first", connector.computeNextLocalAddress(), null);
        connector.connect("second", connector.computeNextLocalAddress(), null);
        assertThat(connector.localAddressByConnection("second")).contains((byte) 2);

        // With address 1 removed and address 2 still held by the second node, the next address is
        // 1 again.
        connector.remove(1);

        assertThat(connector.computeNextLocalAddress()).isEqualTo(1);
    }
}
