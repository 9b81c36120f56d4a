package com.drarotro.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import play.Logger;

/** File helpers, and the application's own temporary folder. */
public final class OBFileUtil {
	private static final Logger.ALogger logger = Logger.of(OBFileUtil.class);

	/** Temporary folder of the server, emptied at start and stop. */
	private static final File TEMP_FOLDER = new File(System.getProperty("java.io.tmpdir"), "capture-server-temp");

	private OBFileUtil() {
	}

	public static void removeCaptureTemp() {
		try {
			FileUtils.deleteDirectory(TEMP_FOLDER);
		} catch (IOException e) {
			logger.warn("Can't empty the temporary folder " + TEMP_FOLDER, e);
		}
	}

	/** A new empty file of the temporary folder named prefix + random digits + suffix (the suffix is used as given). */
	public static File createFileInTempFolder(String prefixName, String suffix) throws IOException {
		Files.createDirectories(TEMP_FOLDER.toPath());
		String prefix = prefixName == null ? "" : prefixName;
		return File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, TEMP_FOLDER);
	}

	/** The name of a file or path without its folder and its extension ("a/b.pdf" gives "b"). */
	public static String getFileNameWithoutExtension(String fileName) {
		return fileName == null ? null : FilenameUtils.getBaseName(fileName);
	}

	/** @return the files and folders of the folder; an empty list when it does not exist */
	public static List<File> getContentOfFolder(String path) {
		File[] files = path == null ? null : new File(path).listFiles();
		return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
	}

	public static void deleteFile(String path) {
		try {
			Files.deleteIfExists(new File(path).toPath());
		} catch (IOException e) {
			logger.error("Can't delete " + path, e);
		}
	}

	/** The MIME type of the file, from its content or name; "application/octet-stream" when unknown. */
	public static String getContentType(Path path) throws IOException {
		String type = Files.probeContentType(path);
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(path.getFileName().toString());
		}
		return type == null ? "application/octet-stream" : type;
	}

	/** Writes the content to the path (replacing the file, creating its folders), then closes the content. */
	public static void writeFile(InputStream content, String path) throws IOException {
		Path target = new File(path).toPath();
		if (target.getParent() != null) {
			Files.createDirectories(target.getParent());
		}
		try (InputStream in = content) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
