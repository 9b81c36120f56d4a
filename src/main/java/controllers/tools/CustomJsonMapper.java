/*
 * Builds a Jackson ObjectMapper with custom serializers for Value, Group, PlayInvoiceDoc and
 * ObjectId, each in its own module, and installs it as Play's global mapper. All of this happens
 * in the protected constructor, so creating an instance replaces the mapper that Json.toJson uses
 * everywhere, including for error bodies. Each serializer is given the class it handles, and
 * StdSerializer keeps that class as its handled type.
 */
package controllers.tools;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.users.Group;

import models.invoice.PlayInvoiceDoc;

import org.bson.types.ObjectId;

import play.libs.Json;

public class CustomJsonMapper {
	protected CustomJsonMapper() {
		final ObjectMapper mapper = new ObjectMapper();
		final SimpleModule moduleValue = new SimpleModule("ValueEsaycaptureWebServiceSerializer", Version.unknownVersion());
		moduleValue.addSerializer(new ValueJacksonSerializer(Value.class));
		mapper.registerModule(moduleValue);

		final SimpleModule moduleGroup = new SimpleModule("GroupEsaycaptureWebServiceSerializer", Version.unknownVersion());
		moduleGroup.addSerializer(new GroupJacksonSerializer(Group.class));
		mapper.registerModule(moduleGroup);

		final SimpleModule modulePlayInvoiceDoc = new SimpleModule("modulePlayInvoiceDocEsaycaptureWebServiceSerializer", Version.unknownVersion());
		modulePlayInvoiceDoc.addSerializer(new PlayInvoiceDocJacksonSerializer(PlayInvoiceDoc.class));
		mapper.registerModule(modulePlayInvoiceDoc);

		final SimpleModule moduleObjectIDSerializer = new SimpleModule("moduleObjectIDEsaycaptureWebServiceSerializer", Version.unknownVersion());
		moduleObjectIDSerializer.addSerializer(new ObjectIDSerializer(ObjectId.class));
		mapper.registerModule(moduleObjectIDSerializer);

		Json.setObjectMapper(mapper);
	}

}
