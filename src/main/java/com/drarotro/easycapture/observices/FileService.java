package com.drarotro.easycapture.observices;

import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.model.exceptions.OBFileException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.inject.Inject;

import play.Logger;

/**
 * Moves incoming files between a watched folder, its process subfolder and an error folder;
 * subfolder names come from the "folder.process" and "folder.error" messages.
 */
public class FileService {
	
	private static final Logger.ALogger logger = Logger.of(FileService.class);

	private final MessagesI18n messagesI18n;
	private final IOBConfiguration configuration;
	
	@Inject
	public FileService(MessagesI18n messagesI18n, IOBConfiguration configuration){
		this.messagesI18n = messagesI18n;
		this.configuration = configuration;
		
	}

	/**
	 * Move a file to the error folder located next to its parent folder
	 * 
	 * @param file
	 *            the file to move
	 * @return the file in its new location, or null if the move failed
	 */
	public File moveFileToErrorFolder(File file) {
		File newFileName = null;
		try {
			// The error folder sits beside the file's parent folder, so a file in
			// "in/process/a.pdf" goes to "in/<error folder>/". A file whose parent has no parent
			// fails here and is only logged.
			String folderDestinationPath = file.getParentFile().getParentFile().getPath() + "/" + messagesI18n.getMessage("folder.error");
			Files.createDirectories(Paths.get(folderDestinationPath));
			newFileName = this.getUniqueFileNameToMove(file, folderDestinationPath);
			// REPLACE_EXISTING only matters if a file appears under the chosen name between the
			// uniqueness check and the move.
			Files.move(file.toPath(), newFileName.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.info("Error File {} moved to {}.", file.getAbsolutePath(), newFileName);
		} catch (Exception e) {
			logger.error("can't move file" + file.getAbsolutePath(), e);
		}
		return newFileName;
	}

	/**
	 * Move a file to its process subfolder
	 * 
	 * @param file
	 *            the file to move
	 * @return the file in its new location
	 * @throws OBFileException
	 *             upon an exception
	 */
	public File moveFileToInProgressFolder(File file) throws OBFileException {
		try {
			String folderDestinationPath = file.getParentFile().getPath() + "/" + messagesI18n.getMessage("folder.process");
			Files.createDirectories(Paths.get(folderDestinationPath));
			File newFile = this.getUniqueFileNameToMove(file, folderDestinationPath);
			// ATOMIC_MOVE makes the move fail rather than fall back to copy-and-delete, so the
			// file is never seen half-written in the process folder.
			Path path = Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
			if (null == path) {
				throw new OBFileException("An Error occurred after moving file");
			}
			File resultFile = path.toFile();
			logger.info("File {} moved to {}. To be interpret", file.getAbsolutePath(), newFile);
			return resultFile;
		} catch (Exception e) {
			throw new OBFileException("An Error occurred when moving file", e);
		}
	}

	/**
	 * 
	 * @param file
	 * @param folderDestinationPath
	 * @return the destination folder + the file name, suffixed with a number if a file with that name already exists
	 * @throws OBFileException
	 */
	private File getUniqueFileNameToMove(File file, String folderDestinationPath) throws OBFileException {
		if (file != null) {
			// The extension with its dot, or "" for a name without a dot; for "a.pdf" the name part is "a".
			String fileExtension = file.getName().contains(".") ? "." + getFileExtension(file) : "";
			String fileNameWithoutExtension = file.getName().substring(0, file.getName().length() - fileExtension.length());
			int i = 0;
			int maxTry = 1000;
			String nFileName;

			// Tries "a.pdf", then "a_1.pdf" up to "a_999.pdf"; after 1000 taken names, or a null
			// file, the exception below is thrown.
			while (i < maxTry) {
				nFileName = folderDestinationPath + "/" + fileNameWithoutExtension;
				if (i > 0) {
					nFileName += "_" + i;
				}
				File newFile = Paths.get(nFileName + fileExtension).toFile();
				i++;
				if (!newFile.exists()) {
					return newFile;
				}
			}
		}
		throw new OBFileException("An Error occurred before move file : impossible to generate unique filename");
	}

	/**
	 * True only when the file's last dot-separated part matches, ignoring case, an entry of
	 * "tools.document.extensions"; an empty or missing list accepts nothing.
	 */
	public boolean correctExtension(File file) {
		if (file == null) {
			return false;
		}
		String[] extensionList = this.configuration.getStringArray("tools.document.extensions");

		if (extensionList != null && extensionList.length > 0) {
			String fileExtension = getFileExtension(file);

			for (String extension : extensionList) {
				if (extension.equalsIgnoreCase(fileExtension)) {
					return true;
				}
			}
		}
		return false;
	}

	private String getFileExtension(File file) {
		if (file == null) {
			return "";
		}
		// Returns the text after the last dot, or the whole name when there is no dot; a name made
		// only of dots splits to an empty array and gives "".
		String[] filePart = file.getName().split("\\.");
		if (filePart.length == 0) {
			return "";
		}
		return filePart[filePart.length - 1];
	}
}
