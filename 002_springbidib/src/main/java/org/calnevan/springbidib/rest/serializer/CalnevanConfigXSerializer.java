/*
 * Spring Boot registers this Jackson serializer through its JsonComponent scan. It writes a
 * CalnevanConfigX as a two-field JSON object, port and then parameter, and each value is rendered
 * by whatever serializer Jackson has for its type.
 */
package org.calnevan.springbidib.rest.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.calnevan.springbidib.entities.CalnevanConfigX;
import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class CalnevanConfigXSerializer extends JsonSerializer<CalnevanConfigX> {

    @Override
    public void serialize(final CalnevanConfigX configX, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {

        gen.writeStartObject();
        gen.writeObjectField("port", configX.port());
        gen.writeObjectField("parameter", configX.parameter());
        gen.writeEndObject();
    }
}
