package controllers.tools;

import com.drarotro.easycapture.core.model.users.Group;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.ResolvableSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a Group with its bean properties (what Json.fromJson reads back when a group is edited);
 * the values inside go through the mapper's own serializers (e.g. ObjectIDSerializer).
 */
public class GroupJacksonSerializer extends StdSerializer<Group> {

	public GroupJacksonSerializer(Class<Group> t) {
		super(t);
	}

	@Override
	public void serialize(Group value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// A serializer made by a bare factory, which does not know this one, so it does not call back here.
		JavaType type = provider.constructType(Group.class);
		JsonSerializer<Object> bean = BeanSerializerFactory.instance.createSerializer(provider, type);
		if (bean instanceof ResolvableSerializer) {
			((ResolvableSerializer) bean).resolve(provider);
		}
		bean.serialize(value, gen, provider);
	}
}
