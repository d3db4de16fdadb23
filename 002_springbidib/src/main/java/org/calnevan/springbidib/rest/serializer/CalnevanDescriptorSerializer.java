/*
 * Writes a CalnevanDescriptor2 as a JSON object with uid, pVersion, prodString and userString.
 * Absent optional fields become empty strings, so the output always has all four keys and a reader
 * cannot tell a missing value from an empty one.
 */
package org.calnevan.springbidib.rest.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class CalnevanDescriptorSerializer extends JsonSerializer<CalnevanDescriptor2> {

	@Override
	public void serialize(CalnevanDescriptor2 descriptor, JsonGenerator gen, SerializerProvider serializers) throws IOException {

		gen.writeStartObject();
		gen.writeObjectField("uid", descriptor.uid());
		gen.writeObjectField("pVersion", descriptor.pVersion().orElse(""));
		gen.writeObjectField("prodString", descriptor.prodString().orElse(""));
		gen.writeObjectField("userString", descriptor.userString().orElse(""));
		gen.writeEndObject();
	}
}
