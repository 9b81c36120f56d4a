/*
 * Watches every buyer's local input folders through a java.nio WatchService and hands each file it
 * finds to AppAkkaRunner.processFiles, one file per call. Registering a folder first processes the
 * files already in it and in its process subfolder, then subscribes to create and modify events.
 * The object also observes SharedVariables: update raises volatile flags that the polling loop
 * checks after each poll to rebuild its registrations. Modify events feed a shared list of files
 * in error, which the loop retries on a delay.
 */
package com.drarotro.easycapture.scheduler;

import com.google.common.collect.Lists;
import com.google.inject.CreationException;
import com.google.inject.Inject;
import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.process.ProcessingFileInError;
import com.drarotro.easycapture.core.services.corporate.BuyerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import play.Logger;

import src.console.AkkaRunner.AppAkkaRunner;

public final class LocalFolderAbsorption implements Runnable, Observer {

	private static final Logger.ALogger logger = Logger.of(LocalFolderAbsorption.class);
	/* Variables qui communiquent si un ajout ou suppression de tiers a eu lieu */
	private volatile boolean buyerAdded = false;
	/**
	 * Set by update, then read and cleared by the polling loop; volatile makes each write visible
	 * to the loop's thread.
	 */
	private volatile boolean buyerRemoved = false;
	/**
	 * Raised by a MAX_NB_DOCUMET_RESET notification; it makes the loop drop and rebuild every
	 * folder registration.
	 */
	private volatile boolean resetDocumentLimit = false;

	private final IOBConfiguration config;
	private final AppAkkaRunner akkaRunner;
	private final MessagesI18n messagesI18n;
	/**
	 * durée entre 2 essais de rejeux d'un traitement en erreur
	 */
	private final long timeBeforeRetryToMoveFile;
	/**
	 * Nombre d'essais de rejeux d'un traitement avant d'abandonner
	 */
	private final int maxTryToMoveFile;

	private final BuyerService buyerService;



	@Inject
	public LocalFolderAbsorption(final IOBConfiguration config, final AppAkkaRunner akkaRunner,
			final MessagesI18n messagesI18n, final BuyerService buyerService) {
		this.messagesI18n = messagesI18n;
		this.config = config;
		this.akkaRunner = akkaRunner;
		this.buyerService = buyerService;
		// The defaults are 30000 ms between retries of a file in error and 5 tries before the file
		// is dropped.
		timeBeforeRetryToMoveFile = this.config.getLong("app.watcher.moveFile.timeToRetry", 30000);
		maxTryToMoveFile = this.config.getInt("app.watcher.moveFile.maxTry", 5);
	}

	/**
	 * Lists the entries and closes the stream first, then hands each entry to processing as its
	 * own one-file call, so a failing file is logged and the rest still run. Because that loop
	 * sits in finally, entries read before an IOException are still processed.
	 */
	private void lookingForFiles(final Path watchFolder, boolean moveFileProcess) {
		List<String> fileNames = new ArrayList<>();
		DirectoryStream<Path> directoryStream = null;
		try {
			if (!watchFolder.toFile().exists()) {
				return;
			}
			// get list of files
			directoryStream = Files.newDirectoryStream(watchFolder);
			for (Path path : directoryStream) {
				fileNames.add(path.toString());
			}

		} catch (IOException e) {
			logger.warn("Error looking for files", e);
			return;
		} finally {
			if (directoryStream != null) {
				try {
					directoryStream.close();
				} catch (IOException e) {
					logger.error("Cannot close directoryStream of watch folder : " + watchFolder, e);
				}
			}
			for (String fileName : fileNames) {
				try {
					final File in = new File(fileName);
					callProcessFile(Collections.singletonList(in), moveFileProcess, null);
				} catch (Exception e) {
					logger.warn("Cannot process found file : " + fileName + " in folder : " + watchFolder, e);
				}
			}
		}

	}

	private void runFolderWatcher() throws IOException, InterruptedException {
		logger.info("Start console application.");
		// Subscribes before reading the buyers, so a buyer change notified during startup still
		// raises a flag and leads to a rebuild.
		SharedVariables.getInstance().addObserver(this);
		List<Buyer> buyers = Lists.newArrayList(buyerService.getAllBuyers());

		WatchService watchService = FileSystems.getDefault().newWatchService();
		Map<WatchKey, Path> keys = new HashMap<>();
		List<String> pathsUnableToWatch = new ArrayList<>();
		logger.info("load watcher from config");
		for (Buyer buyer : buyers) {
			for (LocalFolderInputWay input : buyer.getLocalFolderInput()) {
				try {
					File watchFolderDir = new File(input.getPath());
					logger.info(watchFolderDir.getAbsolutePath());
					// The folder is created first so that registration can succeed; if
					// registration still fails, the path goes to the retry list that is checked
					// after every poll.
					watchFolderDir.mkdirs();
					startToWatchFolder(watchService, keys, watchFolderDir);
				} catch (IOException e) {
					logger.error("Unable to start watcher (retry to watch later) " + input.getPath(), e);
					pathsUnableToWatch.add(input.getPath());
				}
			}
		}

		WatchKey watchKey;
		WatchEvent<?> event;
		boolean valid = true;
		File in;
		ProcessingFileInError fileInError;
		do {
			// wait for key to be signaled
			watchKey = watchService.poll(config.getInt("app.watcher.timeout"), TimeUnit.MILLISECONDS);
			pathsUnableToWatch = checkFoldersUnableToWatch(watchService, keys, pathsUnableToWatch);
			retryFilesInError();
			if (watchKey != null) {
				for (WatchEvent<?> watchEvent : watchKey.pollEvents()) {
					event = watchEvent;
					// A created regular file is processed with a move before processing;
					// directories are ignored.
					if (event.kind().equals(StandardWatchEventKinds.ENTRY_CREATE)) {
						in = getFileFromEvent(event, watchKey, keys);
						// if is a directory, do nothing. only files must be treat
						if (in.exists() && in.isFile()) {
							logger.info("New created event caught by watcher on :" + in.getAbsolutePath());
							callProcessFile(Collections.singletonList(in), true, null);
						}
					} else if (event.kind().equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
						in = getFileFromEvent(event, watchKey, keys);
						// if is a directory, do nothing. only files must be treat
						if (in.exists() && in.isFile()) {
							fileInError = SharedVariables.getInstance().getProcessingFileInErrorByPath(in.getAbsolutePath());
							if (fileInError != null) {
								// don't register a file that is already registered, reset his try number
								fileInError.resetTry();
								continue;
							}
							// if it was moved file : this is not a problem because file won't exists at his previous
							// place anymore and retry function will remove it from file in error system
							SharedVariables.getInstance()
								.registerProcessingFileInErrors(new ProcessingFileInError(in.getAbsolutePath()));
						}
					}
				}
				// reset returns false once the key is no longer valid, for example when the
				// watched folder is deleted, and that forces the full rebuild below.
				valid = watchKey.reset();
			}

			if (!valid || buyerAdded || buyerRemoved || resetDocumentLimit) {
				// The flags are copied first because update may set them again while this block
				// runs.
				final boolean added = buyerAdded, removed = buyerRemoved, reset = resetDocumentLimit;
				// A removal, a limit reset or an invalid key starts from a new service and an
				// empty key map. An addition alone keeps the current registrations, and
				// startToWatchFolder then only adds folders not yet in the map.
				if (!valid || removed || reset) {
					// need to unregister old path
					watchService.close();
					watchService = FileSystems.getDefault().newWatchService();
					keys = new HashMap<>();
				}

				if (!valid) {
					logger.warn("Something goes wrong with watcher folder. restart whole queue");
				}
				// Only the changes seen above are cleared, before the buyers are read again, so
				// a change notified from then on makes another rebuild.
				if (added) {
					buyerAdded = false;
				}
				if (removed) {
					buyerRemoved = false;
				}
				if (reset) {
					resetDocumentLimit = false;
				}
				buyers = Lists.newArrayList(buyerService.getAllBuyers());
				pathsUnableToWatch = new ArrayList<>();
				// Start again to watch
				for (Buyer buyer : buyers) {
					for (LocalFolderInputWay input : buyer.getLocalFolderInput()) {
						// Unlike the first pass, a missing folder is not created here; it is kept
						// for checkFoldersUnableToWatch to register once it appears.
						File whatcFolder = new File(input.getPath());
						if (!whatcFolder.exists()) {
							pathsUnableToWatch.add(input.getPath());
							logger.warn(" - Folder can not be watched : " + input.getPath());
							continue;
						}
						try {
							startToWatchFolder(watchService, keys, whatcFolder);
						} catch (IOException e) {
							logger.error("Unable to start watcher (retry to watch later) " + input.getPath(), e);
							pathsUnableToWatch.add(input.getPath());
						}
					}
				}
				if (added) {
					logger.info("Buyer Path added in watcher list");
				}
				if (removed) {
					logger.info("Buyer Path removed in watcher list");
				}
				if (reset) {
					logger.info("Max limit document modified in watcher list");
				}
				// valid is true at every loop test, so the loop is left only through an exception,
				// which run logs.
				valid = true;
			}
		} while (valid);
	}

	/**
	 * The event's context is the entry name relative to the watched folder, so it is resolved
	 * against the folder stored for that key.
	 */
	private File getFileFromEvent(WatchEvent<?> event, WatchKey watchKey, Map<WatchKey, Path> keys) {
		final String fileName = event.context().toString();
		final Path dir = keys.get(watchKey);
		return dir.resolve(fileName).toFile();
	}

	/**
	 * An entry whose try count exceeds maxTryToMoveFile is dropped; with the default of 5, a count
	 * of 6 drops it. Otherwise the entry is retried once its last try is older than the delay:
	 * with a last try at 1000 and the default 30000, that happens after 31000. An existing file is
	 * unregistered and processed again with its entry passed along, while a vanished file is only
	 * unregistered.
	 */
	private void retryFilesInError() {
		final List<ProcessingFileInError> processingFileInErrors = SharedVariables.getInstance()
			.getProcessingFileInErrors();
		final long currentTime = System.currentTimeMillis();
		File in;
		for (ProcessingFileInError processingFileInError : processingFileInErrors) {
			if (processingFileInError.getNbTry() > maxTryToMoveFile) {
				logger.info("UnRegister ProcessingFileInErrors because max try overhead : "
						+ processingFileInError.getSourcePath());
				SharedVariables.getInstance().unRegisterProcessingFileInErrors(processingFileInError);
			} else {
				if (processingFileInError.getLastTryTime() + timeBeforeRetryToMoveFile < currentTime) {
					in = new File(processingFileInError.getSourcePath());
					if (in.exists()) {
						SharedVariables.getInstance().unRegisterProcessingFileInErrors(processingFileInError);
						callProcessFile(Collections.singletonList(in), true, processingFileInError);
					} else {
						logger.info("UnRegister ProcessingFileInErrors file does not exist anymore : "
								+ processingFileInError.getSourcePath());
						SharedVariables.getInstance().unRegisterProcessingFileInErrors(processingFileInError);
					}
				}
			}
		}
	}

	/**
	 * Returns the paths that are still not watched: a folder that now exists and registers is left
	 * out, and one that is missing or fails to register is kept for the next poll.
	 */
	private List<String> checkFoldersUnableToWatch(WatchService watchService, Map<WatchKey, Path> keys,
			List<String> pathsUnableToWatch) throws IOException {
		List<String> newUnablePathsToWatch = new ArrayList<>();
		for (String pathUnableToWatch : pathsUnableToWatch) {
			final File whatcFolder = new File(pathUnableToWatch);
			if (whatcFolder.exists()) {
				logger.info("Unable to watch folder is now ready to be watched : " + pathUnableToWatch);
				try {
					startToWatchFolder(watchService, keys, whatcFolder);
				} catch (IOException e) {
					// Kept to be tried again on the next poll.
					newUnablePathsToWatch.add(pathUnableToWatch);
				}
			} else {
				newUnablePathsToWatch.add(pathUnableToWatch);
			}
		}
		return newUnablePathsToWatch;
	}

	private void startToWatchFolder(WatchService watchService, Map<WatchKey, Path> keys, File whatcFolder)
			throws IOException {
		final Path watchFolder = whatcFolder.toPath();
		// A folder already in the key map is skipped, so its files are not scanned and queued a
		// second time.
		if (!keys.containsValue(watchFolder)) {
			// Top-level files are moved into the process subfolder before processing, while files
			// already in that subfolder, where FileService's moveFileToInProgressFolder puts them,
			// are processed in place.
			lookingForFiles(watchFolder, true);
			lookingForFiles(watchFolder.resolve(messagesI18n.getMessage("folder.process")), false);
			keys.put(
				watchFolder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY), watchFolder);
		}
	}

	private void callProcessFile(List<File> list, boolean moveFileBeforeProcess,
			ProcessingFileInError processingFileInError) {
		akkaRunner.processFiles(list, true, moveFileBeforeProcess, false, processingFileInError);
	}

	@Override
	public void run() {
		try {
			logger.debug("Run watcher folder");
			// Without a connected MongoDB, run returns at once and no folder is watched.
			if (SharedVariables.getInstance().getMongodbStatus() == MongoDBStatus.CONNECTED) {
				runFolderWatcher();
			}
		} catch (CreationException e) {
			logger.error("Exception messages : ");
			e.getErrorMessages().forEach(msg -> logger.error(msg.getMessage()));
			logger.error("Exception : " + e);
		} catch (Exception e) {
			logger.error("Unable to run watcher folder", e);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		String key = (String) arg;
		if (key.equals("BUYER_ADDED")) {
			buyerAdded = true;
		}
		if (key.equals("BUYER_REMOVED")) {
			buyerRemoved = true;
		}
		if (key.equals("MAX_NB_DOCUMET_RESET")) {
			resetDocumentLimit = true;
		}
	}
}
