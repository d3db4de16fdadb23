/*
 * Spring Boot registers this Jackson serializer through its JsonComponent scan. It writes a
 * CalnevanFeature as a flat object with just its number and value, in that order, each encoded by
 * the serializer Jackson picks for its type.
 */
package org.calnevan.springbidib.rest.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.calnevan.springbidib.entities.CalnevanFeature;
import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class CalnevanFeatureSerializer extends JsonSerializer<CalnevanFeature> {

    @Override
    public void serialize(CalnevanFeature feature, JsonGenerator gen, SerializerProvider serializers) throws IOException {

        gen.writeStartObject();
        gen.writeObjectField("number", feature.number());
        gen.writeObjectField("value", feature.value());
        gen.writeEndObject();
    }
}
