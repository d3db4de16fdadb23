/*
 * Answers a FEATURE GETALL request on the upstream route. After a CalnevanFeatureGetAllValidator
 * check, response() returns a CalnevanFeatureGetAllHandler, which builds the reply messages from
 * the feature service.
 */
package org.calnevan.broker.calnevan.in.downstream;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.OutgoingRoute;
import org.calnevan.springbidib.calnevan.handler.CalnevanFeatureGetAllHandler;
import org.calnevan.springbidib.calnevan.in.bag.CalnevanBag;
import org.calnevan.springbidib.calnevan.in.validator.calnevan.downstream.CalnevanFeatureGetAllValidator;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.services.CalnevanFeatureService;

public record CalnevanFeatureGetAllBag(
        String connection,
        CalnevanMessage message,
        CalnevanFeatureService featureService) implements CalnevanBag {

    @Override
    public OutgoingRoute route() {
        // The reply travels on the upstream route, the opposite direction to the boost messages.
        return OutgoingRoute.UpstreamMessage;
    }

    @Override
    public String messageType() {
        return "FEATURE_GETALL";
    }

    @Override
    public boolean validate() {
        return new CalnevanFeatureGetAllValidator().validate(message());
    }

    @Override
    public CalnevanMessageOutCollectionHandler response() {
        // The handler receives the whole request message. When the hub factory builds this bag, it
        // also receives the same featureService instance that the get-next and get bags use.
        return new CalnevanFeatureGetAllHandler(message(), featureService);
    }

}
