/*
 * Writes a node table entry as a JSON object of msgAddr, uid and version, using the Jackson
 * serializer that Spring Boot registers through its JsonComponent scan.
 */
package org.calnevan.springbidib.rest.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class CalnevanNodeTabEntrySerializer extends JsonSerializer<CalnevanNodeTabEntry> {

	@Override
	public void serialize(CalnevanNodeTabEntry nodeTab, JsonGenerator gen, SerializerProvider serializers) throws IOException {

		gen.writeStartObject();
		// msgAddr is passed through CalnevanByteUtils.asIntArray before it is written, while uid
		// and version are written as they are.
		gen.writeObjectField("msgAddr", CalnevanByteUtils.asIntArray(nodeTab.msgAddr()));
		gen.writeObjectField("uid", nodeTab.uid());
		gen.writeObjectField("version", nodeTab.version());

		gen.writeEndObject();
	}
}
