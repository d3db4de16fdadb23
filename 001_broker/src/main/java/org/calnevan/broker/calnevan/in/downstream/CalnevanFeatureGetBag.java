/*
 * Answers a FEATURE GET request. validate() accepts only a one-byte payload, the feature number,
 * and response() looks that number up in the feature service. A found entry becomes a
 * CalnevanFeatureMessage with its number and value, and a missing one becomes a
 * CalnevanFeatureNaMessage; both reuse the request's address.
 */
package org.calnevan.broker.calnevan.in.downstream;

import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanFeatureMessage;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanFeatureNaMessage;
import org.calnevan.springbidib.entities.CalnevanFeature;
import org.calnevan.springbidib.services.CalnevanFeatureService;

public record CalnevanFeatureGetBag(
        String connection,
        CalnevanMessage message,
        CalnevanFeatureService featureService) implements CalnevanBag {

    @Override
    public OutgoingRoute route() {
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        return "FEATURE_GET";
    }

    @Override
    public boolean validate() {
        // This is checked here rather than by a validator class. Zero bytes fail, and so do two
        // bytes, e.g. data {5, 7}.
        return message.data().length == 1;
    }

    @Override
    public CalnevanMessageOut response() {
        Optional<CalnevanFeature> featureOpt = featureService.getEntry(message.data()[0]);
        if (featureOpt.isPresent()) {
            CalnevanFeature feature = featureOpt.get();
            // The number comes from the stored entry, not from the request byte.
            return new CalnevanFeatureMessage(message.msgAddr(), feature.number(), feature.value());
        }
        // A number the service does not hold still gets a reply, only one without a number or
        // value.
        return new CalnevanFeatureNaMessage(message.msgAddr());
    }

}
