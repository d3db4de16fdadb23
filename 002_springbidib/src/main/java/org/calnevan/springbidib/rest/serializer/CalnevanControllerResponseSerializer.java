/*
 * Spring Boot registers this Jackson serializer through its JsonComponent scan. It writes a
 * CalnevanControllerResponse as a JSON object whose service key holds the descriptor and whose
 * summing key holds the summing.
 */
package org.calnevan.springbidib.rest.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.springbidib.rest.CalnevanControllerResponse;
import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class CalnevanControllerResponseSerializer extends JsonSerializer<CalnevanControllerResponse> {

	@Override
	public void serialize(CalnevanControllerResponse response, JsonGenerator gen, SerializerProvider serializers)
			throws IOException {

		gen.writeStartObject();
		gen.writeObjectField("service", response.descriptor());
		gen.writeObjectField("summing", response.summing());
		// message is left out entirely when it is null or empty, rather than written as an empty
		// string.
		if (StringUtils.isNotEmpty(response.message())) {
			gen.writeObjectField("message", response.message());
		}

		gen.writeEndObject();
	}
}
