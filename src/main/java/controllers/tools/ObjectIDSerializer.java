/*
 * Jackson serializer that writes an ObjectId as a JSON string of its 24 hex characters rather than
 * as an object.
 */
package controllers.tools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.bson.types.ObjectId;

/** Writes a Mongo ObjectId as its hexadecimal string. */
public class ObjectIDSerializer extends StdSerializer<ObjectId> {

	/**
	 * The class passed in tells Jackson which type this serializer handles.
	 */
	public ObjectIDSerializer(Class<ObjectId> t) {
		super(t);
	}

	@Override
	public void serialize(ObjectId value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeString(value.toHexString());
	}
}
