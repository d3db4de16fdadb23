/*
 * Writes a registrar response as a single flat JSON object: "register" holds the descriptor and
 * "summing" the outcome, and both are always written. "message" is added only when it has text.
 * The JsonComponent annotation lets Spring Boot register this serializer with its Jackson
 * ObjectMapper.
 */
package org.calnevan.broker.registrar.rest.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.broker.registrar.rest.CalnevanRegistrarControllerResponse;
import org.springframework.boot.jackson.JsonComponent;

/**
 * Serializer for CalnevanRegistrarControllerResponse. Writes the attributes directly into the root object.
 *
 */
@JsonComponent
public class CalnevanRegistrarControllerResponseSerializer extends JsonSerializer<CalnevanRegistrarControllerResponse> {


    @Override
    public void serialize(CalnevanRegistrarControllerResponse response, JsonGenerator gen, SerializerProvider serializers)
        throws IOException {
        gen.writeStartObject();
        gen.writeObjectField("register", response.descriptor());
        gen.writeObjectField("summing", response.summing());

        // isNotEmpty is false for both null and "", so a response with no message serializes to
        // just the two fields, for example {"register":…,"summing":…}.
        if (StringUtils.isNotEmpty(response.message())) {
            gen.writeObjectField("message", response.message());
        }

        gen.writeEndObject();
    }
}
