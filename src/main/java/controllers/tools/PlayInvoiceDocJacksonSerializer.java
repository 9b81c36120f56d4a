/*
 * Writes a PlayInvoiceDoc as one flat JSON object with a fixed set of fields. Most fields are read
 * from the wrapped bean; the rest, such as buyer, template and page rectangles, come from the
 * PlayInvoiceDoc itself. CustomJsonMapper registers it for the PlayInvoiceDoc class, and key order
 * in the output follows the call order.
 */
package controllers.tools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import models.invoice.PlayInvoiceDoc;

public class PlayInvoiceDocJacksonSerializer extends StdSerializer<PlayInvoiceDoc> {
	public PlayInvoiceDocJacksonSerializer(final Class<PlayInvoiceDoc> t) {
		super(t);

	}

	@Override
	public void serialize(final PlayInvoiceDoc value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
		// A null document is written as JSON null rather than an empty object.
		if (value == null) {
			jgen.writeNull();
		} else {
			jgen.writeStartObject();
			// A null string given to writeStringField is written as JSON null, so fields such as
			// userEditing or idDMS are still present when unset.
			jgen.writeStringField("Id", value.getBean().getId());
			jgen.writeBooleanField("isDuplicated", value.getBean().isDuplicated());
			jgen.writeObjectField("duplicatedId", value.getBean().getDuplicatedId());
			jgen.writeNumberField("nbPage", value.getBean().getNbPage());
			jgen.writeNumberField("pageOffset", value.getBean().getPageOffset());
			jgen.writeNumberField("documentNumber", value.getBean().getDocumentNumber());
			jgen.writeStringField("filename", value.getBean().getFilename());
			// The state is written by its enum constant name, so getState() must not return null
			// or this throws.
			jgen.writeStringField("state", value.getBean().getState().name());
			// The document type is written twice, here under type and again under documentType, so
			// readers of either key get the same value.
			jgen.writeStringField("type", value.getBean().getDocumentType());
			jgen.writeStringField("userEditing", value.getBean().getUserEditingID());
			jgen.writeObjectField("outputs", value.getBean().getDocumentOutputs().getOutputsToMap());
			jgen.writeObjectField("creation", value.getBean().getCreation());
			jgen.writeObjectField("lastStageDone", value.getBean().getLastStageDone());

			// Values written with writeObjectField are serialized through the generator's codec,
			// so their JSON shape depends on that mapper's serializers.
			jgen.writeObjectField("flatDocumentIndexes", value.getFlatDocumentIndexes());
			jgen.writeObjectField("buyer", value.getBuyer());
			jgen.writeObjectField("thirdPart", value.getThirdPart());
			jgen.writeObjectField("detectedThirdPart", value.getBean().getDetectedThirdPart());
			jgen.writeObjectField("sharedThirdPart", value.getBean().getSharedThirdPart());
			jgen.writeObjectField("template", value.getTemplate());
			jgen.writeStringField("templateID", value.getBean().getTemplateID());
			jgen.writeObjectField("documentRectangle", value.getDocumentSize());
			jgen.writeObjectField("documentPagesRectangle", value.getDocumentPagesRectangles());
			jgen.writeObjectField("isSendSuccess", value.isSendSuccess());
			jgen.writeStringField("idDMS", value.getIdDMS());
			jgen.writeObjectField("accountEntries", value.getAccountEntries());
			jgen.writeStringField("documentType", value.getBean().getDocumentType());
			jgen.writeObjectField("lockedObjects", value.getBean().getLockedObjects());
			jgen.writeObjectField("suggestedIndexTemplate", value.getBean().getSuggestedIndexTemplate());
			jgen.writeEndObject();
		}

	}

}
