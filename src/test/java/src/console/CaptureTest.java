/*
 * Starts a fresh application per test, with its own settings, and stops it after each test.
 * Captures are driven two ways: by dropping files into a buyer's watched folder and reading the
 * capture actor's log and the process and error folders, and by calling CaptureFixture.capture
 * directly and reading back the stored bean. Asynchronous results are awaited with
 * CaptureFixture.waitFor. The folder tests expect supported files to be moved to process and
 * refused by the licence counter with "Document limit reach", other extensions to go to error with
 * an EXTENSION_ERROR bean, and watching to go on despite a busy or unwatchable buyer folder.
 */
package src.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static src.console.CaptureFixture.waitFor;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.BuyerService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import play.Application;
import src.console.AkkaRunner.AppAkkaActor;
import testsupport.TestApp;

/** Files taken from a buyer's folder up to the licence counter, and captured by the workflow behind it. */
public class CaptureTest {

	/**
	 * A new folder for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@After
	public void stop() {
		// Stops the application of the test that has just run.
		TestApp.stop(app);
	}

	/** Drops a file into the folder in one move, as a copy that is complete when it appears. */
	private File drop(File file, File folder) throws Exception {
		return Files.move(file.toPath(), new File(folder, file.getName()).toPath()).toFile();
	}

	/** Stores a buyer taking its documents from the folder. */
	private void buyer(String name, File folder) throws Exception {
		Buyer buyer = new Buyer();
		buyer.setName(name);
		buyer.getInputWays().add(new LocalFolderInputWay(folder.getAbsolutePath()));
		app.injector().instanceOf(BuyerService.class).addEditBuyer(buyer, OBUser.getSystemUser());
	}

	/**
	 * The appender is filled from the actor's thread while the test polls it, and logback appends
	 * while holding the appender's lock, so the list is copied under that same lock.
	 */
	private static List<String> messages(ListAppender<ILoggingEvent> log) {
		synchronized (log) {
			return log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
		}
	}

	@Test
	public void droppedFilesReachTheLicenceCounterAndAWrongExtensionGoesToTheErrorFolder() throws Exception {
		app = TestApp.start(Map.of("tools.output", List.of("FOLDER"), "app.watcher.timeout", 200));
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		// Cast to the logback logger to set INFO and attach the list appender.
		Logger actorLog = (Logger) LoggerFactory.getLogger(AppAkkaActor.class);
		actorLog.setLevel(Level.INFO);
		actorLog.addAppender(log);
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("drawn");
		// Only the fixture's stored buyer, template and supplier are needed, not the object.
		new CaptureFixture(app, in.getAbsolutePath());

		// Files are drawn in another folder and then moved in, so the watcher never sees a
		// half-written file.
		drop(CaptureFixture.pdf(new File(out, "invoice.pdf"), CaptureFixture.INVOICE), in);
		drop(CaptureFixture.png(new File(out, "scan.png"), CaptureFixture.INVOICE), in);
		drop(Files.writeString(new File(out, "notes.txt").toPath(), "not a document").toFile(), in);
		drop(Files.writeString(new File(out, "README").toPath(), "no extension").toFile(), in);

		// Both accepted files must have started and at least two refusals been logged.
		waitFor("the counter to refuse both", () -> messages(log).containsAll(List.of("Received Params message: invoice.pdf. It will start.",
				"Received Params message: scan.png. It will start.")) && messages(log).stream().filter("Document limit reach"::equals).count() >= 2);
		// Accepted files are moved under process.
		assertTrue(new File(in, "process/invoice.pdf").isFile());
		assertTrue(new File(in, "process/scan.png").isFile());
		DocumentBeanDao beans = app.injector().instanceOf(DocumentBeanDao.class);
		// Waits for both files in error and for two EXTENSION_ERROR beans.
		waitFor("the error folder and its beans", () -> new File(in, "error/notes.txt").isFile() && new File(in, "error/README").isFile()
				&& StreamSupport.stream(beans.getDocumentInError().spliterator(), false)
						.filter(inError -> inError.getState() == DocumentState.EXTENSION_ERROR).count() == 2);
		for (DocumentBean inError : beans.getDocumentInError()) {
			assertTrue(List.of("notes.txt", "README").contains(inError.getFilename()));
			assertEquals(DocumentState.EXTENSION_ERROR, inError.getState());
			assertEquals(in.getAbsolutePath(), inError.getInputWay().getPath());
		}
		// Across every DocumentState only two beans are expected, matching the two error files.
		assertEquals(2, StreamSupport.stream(beans.getFiltredInvoices(null, 0, 0, null, null, List.of(DocumentState.values())).spliterator(), false).count());
	}

	@Test
	public void theWorkflowCapturesAPdfAnEncryptedPdfAndAnImage() throws Exception {
		// No folder is watched here; each file goes straight to capture.
		app = TestApp.start(Map.of("tools.output", List.of("FOLDER")));
		CaptureFixture fixture = new CaptureFixture(app, null);
		File locked = tmp.newFile("locked.pdf");
		try (PDDocument pdf = PDDocument.load(CaptureFixture.pdf(tmp.newFile("open.pdf"), CaptureFixture.INVOICE))) {
			// Encrypted with an owner password and an empty user password, so it opens without
			// one.
			pdf.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
			pdf.save(locked);
		}
		for (File file : List.of(CaptureFixture.pdf(tmp.newFile("invoice.pdf"), CaptureFixture.INVOICE), locked,
				CaptureFixture.png(tmp.newFile("scan.png"), CaptureFixture.INVOICE))) {
			// The returned bean is read back from the DAO to check what was stored.
			DocumentBean captured = fixture.capture(file);

			DocumentBean bean = fixture.get(DocumentBeanDao.class).getById(captured.getId());
			// The file name labels the assertion, showing which of the three files failed.
			assertEquals(file.getName(), DocumentState.WORKFLOW_DONE, bean.getState());
			assertEquals(fixture.buyer.getId(), bean.getBuyer().getId());
			assertEquals(CaptureFixture.TEMPLATE, bean.getTemplateID());
			assertEquals(fixture.template.getDocumentType(), bean.getDocumentType());
			assertEquals(fixture.dupont.getId(), bean.getThirdPart().getId());
			// The values the fixture's regular expressions capture from INVOICE.
			assertEquals("2024-001", bean.getFlatDocumentIndexes().getIndexInfoByID("NUM").getValue().getText());
			assertEquals("120,00", bean.getFlatDocumentIndexes().getIndexInfoByID("TOTAL").getValue().getText());
			assertEquals(1, bean.getNbPage());
			assertNotNull(bean.getCreation());
			assertNotNull(fixture.get(DocumentFileDao.class).getById(bean.getFileId()));
			// The OCR text of page 1 must include DUPONT's VAT number.
			assertTrue(fixture.get(DocumentDetectionDao.class).getPage(bean.getId(), 1).getText().contains("FR12345678901"));
		}
	}

	@Test
	public void aBuyerAddedWhileTheWatchesAreRebuiltIsWatched() throws Exception {
		app = TestApp.start(Map.of("tools.output", List.of("FOLDER"), "app.watcher.timeout", 200));
		File busy = tmp.newFolder("busy");
		File in = tmp.newFolder("in");
		// Three hundred notes give the first buyer's folder work to do when its watch is set up.
		for (int i = 0; i < 300; i++) {
			Files.writeString(new File(busy, i + ".txt").toPath(), "a note");
		}
		buyer("BUSY", busy);
		// Once process exists the first folder is being handled, and the second buyer is added
		// while that is under way.
		waitFor("the rebuild to take the first buyer's files", () -> new File(busy, "process").isDirectory());
		new CaptureFixture(app, in.getAbsolutePath());
		drop(CaptureFixture.pdf(tmp.newFile("invoice.pdf"), CaptureFixture.INVOICE), in);

		waitFor("the second buyer's file", () -> new File(in, "process/invoice.pdf").isFile());
	}

	@Test
	public void aBuyerFolderThatCannotBeWatchedLeavesTheOthersWatched() throws Exception {
		app = TestApp.start(Map.of("tools.output", List.of("FOLDER"), "app.watcher.timeout", 200));
		File in = tmp.newFolder("in");
		// The input way points at a file, not a directory.
		buyer("NOT A FOLDER", tmp.newFile("in.txt"));
		new CaptureFixture(app, in.getAbsolutePath());
		// Waits a second before dropping, then times from the drop.
		Thread.sleep(1000);
		long dropped = System.currentTimeMillis();
		drop(CaptureFixture.pdf(tmp.newFile("invoice.pdf"), CaptureFixture.INVOICE), in);

		waitFor("the file", () -> new File(in, "process/invoice.pdf").isFile());
		// Ten seconds separate a pickup by the running watcher from one by its restart.
		assertTrue("taken by the running watcher, not by its restart", System.currentTimeMillis() - dropped < 10_000);
	}
}
