package com.drarotro.easycapture.core.services.accounting.export;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;

/** Renders the Mustache templates of script exports. Values are written as they are (no HTML escaping). */
public class ExportAccountingServiceMustache {

	private final MustacheFactory factory = new DefaultMustacheFactory() {
		@Override
		public void encode(String value, Writer writer) {
			try {
				writer.write(value);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	};

	/** Writes the template rendered over the scope. */
	public void write(String template, Object scope, Writer writer) throws IOException {
		factory.compile(new StringReader(template == null ? "" : template), "export").execute(writer, scope);
		writer.flush();
	}
}
