package src.workflow.finder;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.extractor.ElementExtractorRegex;
import com.drarotro.easycapture.core.business.document.builder.extractor.MarkerExtractor;
import com.drarotro.easycapture.core.business.document.builder.extractor.ZoneInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Builds OCR documents and template indexes for the finder tests: pages of 1000 x 1400 pixels, 10 pixels a character. */
final class Docs {

	static final Rectangle PAGE = new Rectangle(0, 0, 1000, 1400);

	private Docs() {
	}

	/** A line at height y: pairs of x and text, each text split into words. */
	static RLine line(double y, Object... xAndText) {
		List<RWord> words = new ArrayList<>();
		for (int i = 0; i < xAndText.length; i += 2) {
			double x = ((Number) xAndText[i]).doubleValue();
			for (String t : ((String) xAndText[i + 1]).split(" ")) {
				words.add(new RWord(t, new Rectangle(x, y, x + 10 * t.length(), y + 20)));
				x += 10 * t.length() + 10;
			}
		}
		return new RLine(words.get(0).getRectangle().union(words.get(words.size() - 1).getRectangle()), words);
	}

	static RPage page(int num, RLine... lines) {
		String text = Arrays.stream(lines).map(RLine::text).collect(Collectors.joining("\n"));
		return new RPage(num, PAGE, Arrays.asList(lines), text, num - 1);
	}

	static RDocument doc(RPage... pages) {
		RDocument doc = new RDocument(PAGE, null, pages.length);
		for (RPage p : pages) {
			doc.cachePage(p);
		}
		return doc;
	}

	/** An index read with a regular expression in a zone (percent of the page, null = whole page), placed by labels. */
	static DocIndexExtractorImpl index(String id, DocIndexType type, String regex, Rectangle zone, String... markers) {
		DocIndexExtractorImpl e = new DocIndexExtractorImpl();
		e.setId(id);
		e.setDocIndexName(id);
		e.setDocIndexType(type);
		e.setValueExtractor(new ElementExtractorRegex(regex, new ZoneInfo(zone)));
		if (markers.length > 0) {
			e.setMarkerExtractor(new MarkerExtractor(Arrays.asList(markers), null));
		}
		return e;
	}
}
