/*
 * Answers a string read request by looking up the node's product or user string and sending it
 * back to the sender's address in an upstream string message. validate() delegates to
 * CalnevanStringGetValidator, which ensures the two bytes that response() reads are present.
 */
package org.calnevan.springbidib.calnevan.in.bag.downstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanStringGetValidator;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanStringMessage;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;

public record CalnevanStringGetBag(String connection, CalnevanMessage message, CalnevanDescriptorService descriptorService) implements CalnevanBag {
    private static final byte NAME_SPACE_GENERAL = 0x00;
    private static final byte STRING_ID_PRODUCT_NAME = 0x00;
    private static final byte STRING_ID_USER_NAME = 0x01;

    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        return "STRING_GET";
    }

    @Override
    public boolean validate() {
        return new CalnevanStringGetValidator().validate(message);
    }

    @Override
    public CalnevanMessageResponse response() {
        byte[] data = message.data();
        // Byte 0 selects the namespace and byte 1 the string within it; only namespace 0 has known
        // strings.
        byte nameSpace = data[0];
        byte stringId = data[1];

        if (nameSpace == NAME_SPACE_GENERAL) {
            // Masking turns the id into an unsigned int, so it matches the byte constants as 0 and
            // 1.
            var nameOpt = switch (stringId & 0xff) {
                case STRING_ID_PRODUCT_NAME -> descriptorService.ownProdString();
                case STRING_ID_USER_NAME -> descriptorService.ownUserString();
                default -> Optional.<String>empty();
            };
            if (nameOpt.isPresent()) {
                var chars = CalnevanByteUtils.asByteArray(nameOpt.get());

                return new CalnevanStringMessage(message.msgAddr(), nameSpace, stringId, (byte) chars.length, chars);
            }
        }
        // An unknown namespace or id, or a string the service lacks, still gets a reply, with size
        // 0 and no characters.
        return new CalnevanStringMessage(message.msgAddr(), nameSpace, stringId, (byte) 0, new byte[]{});
    }
}
