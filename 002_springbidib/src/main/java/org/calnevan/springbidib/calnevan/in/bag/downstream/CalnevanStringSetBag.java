/*
 * Handles a string write request: for namespace 0 and id 1, it stores the sent user string in the
 * device descriptor and replies with the string as the descriptor service returns it afterwards.
 * Any other namespace or id changes nothing and gets an empty string reply. The
 * FEATURE_STRING_SIZE entry from the feature service caps how many characters are kept.
 */
package org.calnevan.springbidib.calnevan.in.bag.downstream;

import java.util.Arrays;
import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanMessageResponse;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanStringSetValidator;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanStringMessage;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.entities.CalnevanFeature;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.services.CalnevanDescriptorService;
import org.calnevan.springbidib.services.CalnevanFeatureService;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;

public record CalnevanStringSetBag(String connection, CalnevanMessage message, CalnevanFeatureService featureService, CalnevanDescriptorService descriptorService) implements CalnevanBag {
    private static final byte NAME_SPACE_GENERAL = 0x00;
    private static final byte STRING_ID_USER_NAME = 0x01;
    // feature number holding the maximum string length
    private static final byte FEATURE_STRING_SIZE = (byte) CalnevanMessages.FEATURE_STRING_SIZE;

    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        return "STRING_SET";
    }

    @Override
    public boolean validate() {
        return new CalnevanStringSetValidator().validate(message);
    }

    @Override
    public CalnevanMessageResponse response() {
        byte[] data = message.data();
        byte nameSpace = data[0];
        byte stringId = data[1];

        if (nameSpace == NAME_SPACE_GENERAL) {
            var nameOpt = switch (stringId & 0xff) {
                case STRING_ID_USER_NAME -> {
                    Optional<CalnevanFeature> stringSizeOpt = featureService.getEntry(FEATURE_STRING_SIZE);
                    // Without a size feature entry, nothing is stored and the reply is empty.
                    if (stringSizeOpt.isEmpty()) {
                        yield Optional.<String>empty();
                    }
                    // end is the sent size byte, read unsigned, capped at the feature value. The
                    // copy then spans bytes 1 to end+2: the id, the size byte and the first end
                    // characters. With data {0,1,5,a,b,c,d,e} and a feature value of 24, end is 5
                    // and the copy is {1,5,a,b,c,d,e}.
                    var end = Math.min(data[2] & 0xff, stringSizeOpt.get().value());
                    var userStringOpt = Optional.of(CalnevanMessageUtils.descriptor(Arrays.copyOfRange(data, 1, end + 3)));

                    Optional<CalnevanDescriptor2> descriptorOpt = descriptorService.readDescriptor();
                    // If a descriptor is stored, it is written back with the new user string; if
                    // none is stored, a fresh device descriptor is created to carry it.
                    descriptorOpt.ifPresentOrElse(
                            descriptor -> descriptorService.setDescriptor(descriptor.withUserString(userStringOpt)),
                            () -> descriptorService.setDescriptor(descriptorService.createDeviceDescriptor().withUserString(userStringOpt)));

                    // The reply echoes what the service returns after the write, not the raw bytes
                    // received.
                    yield descriptorService.ownUserString();
                }
                default -> Optional.<String>empty();
            };
            if (nameOpt.isPresent()) {
                var chars = CalnevanByteUtils.asByteArray(nameOpt.get());

                return new CalnevanStringMessage(message.msgAddr(), nameSpace, stringId, (byte) chars.length, chars);
            }
        }
        return new CalnevanStringMessage(message.msgAddr(), nameSpace, stringId, (byte) 0, new byte[]{});
    }
}
