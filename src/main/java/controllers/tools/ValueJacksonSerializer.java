/*
 * Writes each Value as a two-field JSON object: the text as a string, and the rectangle through
 * the mapper's own serializer for its type.
 */
package controllers.tools;

import com.drarotro.easycapture.core.model.docData.Value;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/** Writes a Value as {"text": ..., "rectangle": ...}. */
public class ValueJacksonSerializer extends StdSerializer<Value> {

	public ValueJacksonSerializer(Class<Value> t) {
		super(t);
	}

	@Override
	public void serialize(Value value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject();
		gen.writeStringField("text", value.text);
		// A null rectangle is written as JSON null.
		gen.writeObjectField("rectangle", value.rectangle);
		gen.writeEndObject();
	}
}
