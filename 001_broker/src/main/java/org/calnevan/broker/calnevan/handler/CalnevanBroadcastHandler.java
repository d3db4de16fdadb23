/*
 * Builds the fan-out reply for a message that must reach every local node. handle() reads the
 * current set of local subaddresses from the node table service and wraps the message once per
 * entry through CalnevanRemoteContentUtils. The message and the service are fixed at construction,
 * but the set is read anew on each call, so changes to the node table show up in the next
 * broadcast.
 */
package org.calnevan.broker.calnevan.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.calnevan.broker.services.CalnevanNodeTabService;
import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;

public class CalnevanBroadcastHandler implements CalnevanMessageOutCollectionHandler {

    private final CalnevanMessage message;
    private final CalnevanNodeTabService service;

    public CalnevanBroadcastHandler(CalnevanMessage message, CalnevanNodeTabService service) {
        this.message = message;
        this.service = service;
    }

    @Override
    public Optional<List<CalnevanMessageOut>> handle() {
        // one copy of the message per local subaddress, addressed as {subaddress, 0}
        List<CalnevanMessageOut> messages = new ArrayList<>();
        // An empty set yields an empty list that is still wrapped in Optional.of, never
        // Optional.empty(). For example, the set {1, 3} yields two messages, one per entry, in the
        // set's iteration order.
        Set<Byte> localAddresses = service.localSubAddresses();
        localAddresses.stream()
                .forEach(locAddr -> messages.add(CalnevanRemoteContentUtils.createGenericNumerableMessage(message,
                        new byte[]{locAddr.byteValue(), 0})));
        return Optional.of(messages);
    }

}
