/*
 * Exercises the Mongo-backed stores for document files and their page images against a MongoTestDb
 * database. It saves a file, then reads it back both as a content stream and as a temporary file.
 * It then attaches page images keyed by file id and page number, and finally removes the images
 * and the file. A new MongoTestDb is created before each test and closed after it.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.drarotro.easycapture.core.dao.MongoTestDb;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;

public class DocumentFileStoreTest {

	private MongoTestDb mongo;

	@Before
	public void setUp() {
		mongo = new MongoTestDb();
	}

	@After
	public void tearDown() {
		mongo.close();
	}

	/**
	 * Builds the metadata for a save, taking the declared size from the byte array length so it
	 * always matches the bytes streamed in.
	 */
	private static DocumentFileInfo info(String name, byte[] bytes, String contentType) {
		DocumentFileInfo info = new DocumentFileInfo(name, bytes.length);
		info.setContentType(contentType);
		return info;
	}

	/**
	 * Reads the whole content stream into memory so assertArrayEquals can compare it byte for
	 * byte.
	 */
	private static byte[] content(DocumentFile file) throws IOException {
		return IOUtils.toByteArray(file.getContent());
	}

	@Test
	public void storedFilesAndPageImagesReadBackAndGo() throws IOException {
		DocumentFileDaoMongo files = new DocumentFileDaoMongo(mongo.db);
		DocumentImageDaoMongo images = new DocumentImageDaoMongo(mongo.db);
		// A non-constant pattern over 300000 bytes makes a truncated, shifted or reordered read
		// fail the array comparison.
		byte[] pdf = new byte[300000];
		for (int i = 0; i < pdf.length; i++) {
			pdf[i] = (byte) (i * 7);
		}
		String fileId = files.save(info("scan.pdf", pdf, "application/pdf"), new ByteArrayInputStream(pdf));

		DocumentFile file = files.getById(fileId);
		assertEquals("scan.pdf", file.getFilename());
		assertEquals("application/pdf", file.getContentType());
		assertEquals(pdf.length, file.getFileSize());
		assertArrayEquals(pdf, content(file));
		File copy = files.getTempFileById(fileId);
		assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
		// The temporary copy is the test's to delete once checked.
		copy.delete();

		byte[] page0 = "page 0".getBytes(StandardCharsets.UTF_8);
		byte[] page1 = "page 1".getBytes(StandardCharsets.UTF_8);
		byte[] page1again = "page 1 again".getBytes(StandardCharsets.UTF_8);
		images.save(info("p0.png", page0, "image/png"), new ByteArrayInputStream(page0), fileId, 0);
		images.save(info("p1.png", page1, "image/png"), new ByteArrayInputStream(page1), fileId, 1);
		// Saving page 1 a second time for the same file is expected to replace the first image,
		// since getById below returns the newer bytes.
		images.save(info("p1.png", page1again, "image/png"), new ByteArrayInputStream(page1again), fileId, 1);
		// An image under a different file id checks that removeByFileID touches only the images of
		// its own file.
		images.save(info("other.png", page0, "image/png"), new ByteArrayInputStream(page0), "another file", 0);
		assertArrayEquals(page0, content(images.getById(fileId, 0)));
		DocumentFile image1 = images.getById(fileId, 1);
		assertArrayEquals(page1again, content(image1));
		assertEquals("image/png", image1.getContentType());
		// A page that was never saved reads back as null rather than throwing.
		assertNull(images.getById(fileId, 2));

		// Removing by the image's own id clears just that page; page 0 of the same file is still
		// there until removeByFileID.
		images.remove(image1.getId());
		assertNull(images.getById(fileId, 1));
		images.removeByFileID(fileId);
		assertNull(images.getById(fileId, 0));
		assertArrayEquals(page0, content(images.getById("another file", 0)));

		// After removal, both lookups give null, and an id string that was never stored also gives
		// null.
		files.remove(fileId);
		assertNull(files.getById(fileId));
		assertNull(files.getTempFileById(fileId));
		assertNull(files.getById("not an id"));
	}
}
