package com.drarotro.common.tools.ocr.tesseract;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.utils.IOBConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import play.Logger;

/**
 * Runs the Tesseract command on a page image and answers its hOCR. Each page runs in its own
 * process, so the engine keeps nothing between pages and may serve several threads.
 * Settings: tools.ocr.tesseract.path (the command, "tesseract") and tools.ocr.tesseract.timeout
 * (seconds allowed for one page, 300).
 */
public class TesseractEngine implements OcrEngine {

	private static final Logger.ALogger logger = Logger.of(TesseractEngine.class);
	private final String command;
	private final int timeoutSeconds;
	/** Tesseract language names joined by '+', e.g. "fra"; null leaves Tesseract's default. */
	private volatile String languages;

	public TesseractEngine(IOBConfiguration conf) {
		this.command = conf.getString("tools.ocr.tesseract.path", "tesseract");
		this.timeoutSeconds = conf.getInt("tools.ocr.tesseract.timeout", 300);
	}

	/** Tesseract names its languages by their ISO 639-2 code: Locale.FRANCE gives "fra". */
	@Override
	public void setLocale(List<Locale> locales) {
		String langs = locales == null ? "" : locales.stream().map(Locale::getISO3Language).filter(l -> !l.isEmpty())
				.distinct().collect(Collectors.joining("+"));
		this.languages = langs.isEmpty() ? null : langs;
	}

	@Override
	public String recognize(File pageImage, int dpi) {
		Path dir = null;
		try {
			dir = Files.createTempDirectory("ocr");
			File log = dir.resolve("tesseract.log").toFile();
			List<String> cmd = new ArrayList<>(Arrays.asList(command, pageImage.getAbsolutePath(), dir.resolve("page").toString()));
			String langs = languages;
			if (langs != null) {
				cmd.addAll(Arrays.asList("-l", langs));
			}
			if (dpi > 0) {
				cmd.addAll(Arrays.asList("--dpi", String.valueOf(dpi)));
			}
			cmd.add("hocr");
			logger.debug("OCR of {} with {}", pageImage.getName(), cmd);
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new OcrException("Tesseract took more than " + timeoutSeconds + " s on " + pageImage.getName());
			}
			Path hocr = dir.resolve("page.hocr");
			if (process.exitValue() != 0 || !Files.isRegularFile(hocr)) {
				throw new OcrException("Tesseract failed (exit " + process.exitValue() + ") on " + pageImage.getName() + ": "
						+ new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
			}
			return new String(Files.readAllBytes(hocr), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new OcrException("Tesseract could not run on " + pageImage.getName(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new OcrException("OCR interrupted on " + pageImage.getName(), e);
		} finally {
			if (dir != null) {
				FileUtils.deleteQuietly(dir.toFile());
			}
		}
	}

	/** Nothing to release: no process outlives its page. */
	@Override
	public void reset() {
	}
}
