/*
 * Builds the whole answer to a feature get-all request as one list. The count message always comes
 * first. When the request asks for streaming, one feature message follows for each entry the
 * feature service returns. The service is reset before counting and then read with nextEntry until
 * it is empty.
 */
package org.calnevan.springbidib.calnevan.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.calnevan.springbidib.calnevan.CalnevanMessage;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOut;
import org.calnevan.springbidib.calnevan.out.CalnevanMessageOutCollectionHandler;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanFeatureCountMessage;
import org.calnevan.springbidib.calnevan.out.calnevan.upstream.CalnevanFeatureMessage;
import org.calnevan.springbidib.entities.CalnevanFeature;
import org.calnevan.springbidib.services.CalnevanFeatureService;

/**
 * Answers MSG_FEATURE_GETALL: restarts the feature list and sends its count, followed by every feature when the host
 * asks for streaming.
 */
public class CalnevanFeatureGetAllHandler implements CalnevanMessageOutCollectionHandler {

    private final CalnevanMessage message;
    private final CalnevanFeatureService featureService;

    public CalnevanFeatureGetAllHandler(CalnevanMessage message, CalnevanFeatureService featureService) {
        this.message = message;
        this.featureService = featureService;
    }

    @Override
    public Optional<List<CalnevanMessageOut>> handle() {
        List<CalnevanMessageOut> messages = new ArrayList<>();
        byte[] msgAddr = message.msgAddr();
        // Streaming happens only when the first data byte is exactly 1. A request without data, or
        // with any other value, gets the count alone.
        boolean streaming = message.data().length > 0 && message.data()[0] == 1;
        messages.add(new CalnevanFeatureCountMessage(msgAddr, featureService.resetEntries()));
        if (streaming) {
            Optional<CalnevanFeature> featureOpt;
            // Reads the service to its end, so a later nextEntry call finds no entries until the
            // next reset.
            while ((featureOpt = featureService.nextEntry()).isPresent()) {
                messages.add(new CalnevanFeatureMessage(msgAddr, featureOpt.get().number(), featureOpt.get().value()));
            }
        }
        // Never empty: the list holds at least the count message.
        return Optional.of(messages);
    }
}
