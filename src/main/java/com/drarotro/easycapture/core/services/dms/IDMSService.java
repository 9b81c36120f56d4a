package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.output.dms.workflow.TaskStatus;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outside document-management server (DMS), reached with the stored connection configuration. Network errors give
 * an empty result, false, null or a FAILED output, as each method says; the lists returned are never null.
 */
public interface IDMSService {

	/** Makes this configuration the one used; null: the stored one is read at the next call. */
	void initDMSConfig(DMSConfig config);

	/** The stored configuration, or null. */
	DMSConfig getDBDMSConfig();

	/** Stores the configuration and, when apply is true, makes it the one used. */
	void saveDMSConfig(DMSConfig config, boolean apply);

	/** Most documents moved in one call. */
	int getMaxItemsBulkOperation();

	/** Whether index values are read back from the DMS copy of a document. */
	boolean refreshDocumentIndexFromDMS();

	boolean checkConnexion();

	List<DMSType> getDMSTypes();

	/** The type with its metadata fields, or null. */
	DMSType getDMSType(String idType);

	/** Creates the type (no idType) or renames it, and creates its metadata fields that have no id. @return the bind with its ids, or null */
	DMSTypeBind createType(DMSTypeBind bind);

	/** Adds to the type one metadata field per index (and one for the third part), and their binds to the bind. */
	void pushMetadata(List<DocIndexExtractor> extractors, DMSTypeBind bind, ThirdPartType thirdPartType) throws IOException;

	/** Folders and documents of the folder (null: the root). */
	List<DMSItem> getContentOfDMSFolder(DMSFolder folder);

	/** @return the new folder, or null */
	DMSItem createFolder(DMSFolder parent, String name, OBUser user);

	/** @return the renamed item, or null */
	DMSItem renameDMSItem(DMSItem item, String newName, OBUser user);

	/** The subfolder of an input folder where absorbed documents go (made when missing), or null. */
	DMSFolder getDocumentProcessFolder(DMSFolder inputFolder);

	/** The subfolder of an input folder where documents in error go (made when missing), or null. */
	DMSFolder getDocumentErrorFolder(DMSFolder inputFolder);

	/** Moves the documents (null ones skipped; at most getMaxItemsBulkOperation()) to the folder. @return true when all were moved */
	boolean moveFiles(DMSFolder destination, List<DMSDocument> documents);

	/** Downloads the content to a new temporary file "name.extension"; the file is returned even when the download failed (it is then missing). */
	File getFileFromDMS(DMSDocument document);

	/** Downloads the content of the document to a new temporary file of that name, or null. */
	File getFileFromDMS(String idDMS, String fileName);

	/** The document, or null. */
	DMSDocument getDocumentFromID(String idDMS, boolean full);

	/** Updates the bean's DMS document (type, metadata, content when given), or adds it; returns the bean's DMS output SENT or FAILED. */
	DocumentOutputDMS sendFileToDMS(File pdf, DocumentBean bean, String idDMSType, LinkedHashMap<String, String> metadata);

	/** Sends the document (capture id) with the type and the values given, and keeps its DMS output. */
	void sendManually(String idDMSType, String idDocument, List<DMSMetadataValue> values, OBUser user) throws IOException;

	Iterable<DMSUser> getDMSUsers();

	/** A new list of the comments of the DMS document. */
	List<DMSComment> getDMSCommentsFromDocument(String idDMSDocument);

	/** @return the HTTP status of the DMS (200/201 done, 401/403 refused), -1 when the DMS can't be reached */
	int addNewComment(String idDMSDocument, DMSComment comment, DMSUser user);

	boolean editComment(DMSComment comment, DMSUser user);

	boolean deleteDMSComments(List<String> ids, DMSUser user);

	JsonNode getWorkflows();

	List<DMSTask> getTasks(DMSUser user, TaskStatus status);

	/** The task, or null. */
	DMSTask getTask(String idTask, DMSUser user);

	boolean validateTaskForDocument(DocumentBean bean, String idTask, boolean approve, DMSUser user);

	/** The status of the workflow's tasks (all tasks when null) by DMS document; a document without task is absent. */
	Map<String, TaskStatus> checkIfDocumentsHasValidateTaskOrWorkflow(List<String> idDMSs, String workflowTask);

	/** The distinct tasks of the user on these documents. */
	List<DMSTask> buildTaskFilter(List<DocumentBean> beans, DMSUser user);

	/** The documents whose task for the user has this id; all of them when no id is given. */
	List<DocumentBean> filtrerDocumentBeanFromTaskID(List<DocumentBean> beans, String taskID, DMSUser user);

	/** A PNG of one page (from 0) of the DMS copy of the document, or null. */
	DocumentFile getPageImg(DocumentBean bean, String page);

	/** Deletes the DMS copy of the document, if any. @throws IllegalStateException when the DMS did not delete it */
	void deleteDocument(DocumentBean bean, boolean force);

	void deleteFromID(String idDMS);

	/** The indexes with the values the DMS holds in the bound metadata, or null to keep them. */
	FlatDocumentIndexes refreshFlatDocumentIndexes(String idDMSDocument, Template template, FlatDocumentIndexes current);
}
