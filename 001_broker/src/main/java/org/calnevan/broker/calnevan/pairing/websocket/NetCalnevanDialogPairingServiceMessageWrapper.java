/*
 * Front for local messages: application version and host address messages are stored on the
 * pairing controller and go no further, and every other message is forwarded to the dialog pairing
 * service.
 */
package org.calnevan.broker.calnevan.pairing.websocket;

import org.calnevan.broker.calnevan.pairing.NetCalnevanPairingService;
import org.calnevan.springbidib.local.CalnevanLocalApplicationVersionMessage;
import org.calnevan.springbidib.local.CalnevanLocalHostAddressMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.springframework.beans.factory.annotation.Autowired;

public class NetCalnevanDialogPairingServiceMessageWrapper implements NetCalnevanPairingService {

    /**
     * Both collaborators are field-injected, so handleLocalSimpleMessage works only after Spring
     * has populated them.
     */
    @Autowired
    private NetCalnevanDialogPairingService dialogPairingService;

    @Autowired
    private NetCalnevanDialogPairingController pairingController;

    @Override
    public void handleLocalSimpleMessage(final CalnevanLocalSimpleMessage localMessage) {

        if (localMessage instanceof CalnevanLocalApplicationVersionMessage applicationVersion) {
            pairingController.setApplicationVersion(applicationVersion.version());
            return;
        } else if (localMessage instanceof CalnevanLocalHostAddressMessage hostAddress) {
            pairingController.setHostAddress(hostAddress.hostAddress());
            return;
        }

        dialogPairingService.handleLocalSimpleMessage(localMessage);
    }

}
