/*
 * Lists, deletes, downloads and resubmits documents in error. It merges beans stored in an error
 * state with documents that sit in each buyer's error folders but have no bean. A local error
 * folder is the input path plus "/" plus the configured "folder.error" name. A DMS error folder is
 * whatever the DMS service returns for the input folder. Each DocumentInformation is handled by
 * the type of its input way, and entries in state MISSING_BEAN_ERROR are the ones with no stored
 * bean. Every path built from a filename must pass isInsideFolder before it is read, moved or
 * deleted.
 */
package com.drarotro.easycapture.observices;

import akka.actor.ActorRef;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.actors.messages.ReinterpretDocumentMessage;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import play.Logger;

import src.console.AkkaRunner.AppAkkaRunner;

public class DocumentErrorService {

    private static final Logger.ALogger logger = Logger.of(DocumentErrorService.class);
    private final DocumentBeanService documentBeanService;
    private final IDMSService dmsService;
    private final BuyerService buyerService;
    /**
     * Folder name from the "folder.error" message key. It is used as a subfolder under every local
     * input path, never for DMS.
     */
    private final String errorFolder;
    private final DocumentFileDao documentFileDao;
    private final ActorRef dmsAbsorptionActor;
    private final AppAkkaRunner akkaRunner;

    @Inject
    public DocumentErrorService(BuyerService buyerService, IDMSService dmsService, DocumentBeanService pDocumentBeanService,
                                MessagesI18n messagesI18n, DocumentFileDao pDocumentFileDao, AppAkkaRunner pAppAkkaRunner,
                                @Named("DMSAbsorption") ActorRef pDMSAbsorptionActor) {

        this.dmsService = dmsService;
        this.buyerService  = buyerService;
        this.documentBeanService = pDocumentBeanService;
        this.errorFolder = messagesI18n.getMessage("folder.error");
        this.documentFileDao = pDocumentFileDao;
        this.dmsAbsorptionActor = pDMSAbsorptionActor;
        this.akkaRunner = pAppAkkaRunner;

    }

    /**
     * The result lists DMS documents with no bean first, then local files with no bean, then every
     * stored error bean.
     */
    public List<DocumentInformation> getDocumentInError() {
        Iterable<DocumentBean> bddDocBean = this.getDocumentInBDDError();
        return mixErrorBDDFileWithReal(bddDocBean);

    }

    private Iterable<DocumentBean> getDocumentInBDDError() {
        return this.documentBeanService.getDocumentInError();
    }

    private List<DocumentInformation> mixErrorBDDFileWithReal(Iterable<DocumentBean> bddDocBean) {
        List<DocumentInformation> documentInformations = new ArrayList<>();

        // Le code qui suit recherche et compare les documents traif√©s par la BDD et le DMS
        Map<DMSFolderInputWay, List<DMSDocument>> dmsDocuments = new HashMap<>();
        Map<LocalFolderInputWay, List<File>> fileDocuments = new HashMap<>();

        fillListFromErrorsFolder(dmsDocuments, fileDocuments);
        for (Map.Entry<DMSFolderInputWay, List<DMSDocument>> entry : dmsDocuments.entrySet()) {
            entry.getValue().forEach(d -> {
                // A DMS error document whose id matches no bean's output id becomes a
                // MISSING_BEAN_ERROR entry. Its filename is name + "." + extension, so "scan" with
                // "pdf" gives "scan.pdf".
                if (this.findDocumentByIDDms(d.getIDDMS(), bddDocBean) == null) {
                    documentInformations.add(new DocumentBean(d.getName() + "." + d.getExtension(), entry.getKey(),
                            d.getIDDMS(), DocumentState.MISSING_BEAN_ERROR).toDocumentInformation(null, null));
                }
            });
        }
        for (Map.Entry<LocalFolderInputWay, List<File>> entry : fileDocuments.entrySet()) {
            entry.getValue().forEach(d -> {
                // A local error file that no bean claims becomes a MISSING_BEAN_ERROR entry named
                // after the file.
                if (this.findDocumentByFile(d, bddDocBean) == null) {
                    documentInformations.add(new DocumentBean(d.getName(), entry.getKey(),
                            DocumentState.MISSING_BEAN_ERROR).toDocumentInformation(null, null));
                }
            });
        }
        // Every stored bean is listed, even when its file was not found in any error folder.
        bddDocBean.forEach(d -> {
            documentInformations.add(d.toDocumentInformation(null, null));
        });
        return documentInformations;
    }

    /**
     * A bean matches when its own input path plus the error folder equals the file's parent,
     * compared as absolute paths, and its filename equals the file's name. For example, input
     * "/in" with error folder "error" matches "/in/error/a.pdf" to a bean named "a.pdf".
     */
    private DocumentBean findDocumentByFile(File file, Iterable<DocumentBean> bddDocBean) {
        if (bddDocBean == null || file == null) {
            return null;
        }
        for (DocumentBean documentBean : bddDocBean) {
            if (documentBean.getInputWay() instanceof LocalFolderInputWay) {
                LocalFolderInputWay folderIW = (LocalFolderInputWay) documentBean.getInputWay();
                // The file matches a bean of the same input folder whose filename is the file's
                // name in the error folder.
                if (new File(folderIW.getPath(), this.errorFolder).getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile()) && file.getName().equals(documentBean.getFilename())) {
                    return documentBean;
                }
            }
        }
        return null;
    }

    private DocumentBean findDocumentByIDDms(String idDMS, Iterable<DocumentBean> bddDocBean) {
        if (bddDocBean == null || idDMS == null) {
            return null;
        }
        for (DocumentBean documentBean : bddDocBean) {
            // Relies on every bean having non-null document outputs.
            if (idDMS.equals(documentBean.getDocumentOutputs().getIDDMS())) {
                return documentBean;
            }
        }
        return null;
    }

    /**
     * Fills both maps for every input way of every buyer. A DMS input whose error folder is not
     * found maps to an empty list. A local input with no path is left out.
     */
    private void fillListFromErrorsFolder(Map<DMSFolderInputWay, List<DMSDocument>> dmsDocuments,
                                          Map<LocalFolderInputWay, List<File>> fileDocuments) {
        Iterable<Buyer> buyers = buyerService.getAllBuyers();
        for (Buyer b : buyers) {
            for (DMSFolderInputWay dmsF : b.getDMSFolderInput()) {
                DMSFolder errorFolder = dmsService.getDocumentErrorFolder(dmsF.getDmsFolder());
                List<DMSItem> items = errorFolder == null ? new ArrayList<>() : dmsService.getContentOfDMSFolder(errorFolder);
                // The folder content is filtered and cast to DMSDocument before it is stored.
                dmsDocuments.put(dmsF, ListOperationUtils.filterAndCastList(items, DMSDocument.class));
            }

            for (LocalFolderInputWay localF : b.getLocalFolderInput()) {
                if (localF.getPath() != null) {
                    // The error folder is the configured "folder.error" name under the input path.
                    List<File> content = OBFileUtil.getContentOfFolder(localF.getPath() + "/" + this.errorFolder);
                    // Only regular files are kept, so subfolders of the error folder are ignored.
                    fileDocuments.put(localF, content.stream().filter(File::isFile).collect(Collectors.toList()));
                }
            }
        }
    }

    /**
     * Returns false only for a null list. For a non-null list it returns true whatever happened to
     * each document.
     */
    public boolean deleteErrorDocuments(List<DocumentInformation> docs) {
        if (docs == null) {
            return false;
        }
        docs.forEach(d -> {
            InputWay inputWay = d.getInputWay();
            if (inputWay instanceof DMSFolderInputWay) {
                dmsService.deleteFromID(d.getIDDMS());
            } else if (inputWay instanceof LocalFolderInputWay) {
                LocalFolderInputWay folderInputWay = (LocalFolderInputWay) inputWay;
                String filename = d.getFilename();
                if(filename != null && folderInputWay.getPath() != null) {
                    String errorFilePath = folderInputWay.getPath() + "/" + this.errorFolder + "/" + filename;
                    // The canonical check makes a filename such as "../x.pdf" resolve outside the
                    // error folder. Such a name is skipped without notice.
                    if (isInsideFolder(new File(folderInputWay.getPath() + "/" + this.errorFolder), new File(errorFilePath))) {
                        OBFileUtil.deleteFile(errorFilePath);
                    }
                }
            }
            // Entries with a bean lose the bean and its companion files even when no file was
            // deleted above, for example for a direct upload.
            if(d.getState() != DocumentState.MISSING_BEAN_ERROR) {
                documentBeanService.removeDocBeanAndAllCompanionFiles(d.getID());
            }
        });
        return true;
    }


    /**
     * Looks first for the file in the DMS or in the local error folder, then falls back to the
     * file stored with the bean. Returns null when neither is found. A returned DocumentFile holds
     * an open stream that the caller must consume.
     */
    public DocumentFile downloadErrorDocuments(DocumentInformation docsInfos) {
        InputWay inputWay = docsInfos.getInputWay();

        String fileName = docsInfos.getFilename();
        if (inputWay instanceof DMSFolderInputWay) {
            File dmsFile = dmsService.getFileFromDMS(docsInfos.getIDDMS(), fileName);
            DocumentFile docFile = buildDocumentFile(fileName, dmsFile);
            if (docFile != null) {
                return docFile;
            }
        } else if (inputWay instanceof LocalFolderInputWay) {
            LocalFolderInputWay folderInputWay = (LocalFolderInputWay) inputWay;
            String filename = docsInfos.getFilename();
            if(filename != null && folderInputWay.getPath() != null) {
                File file = new File(folderInputWay.getPath() + "/" + this.errorFolder + "/" + filename);
                if (isInsideFolder(new File(folderInputWay.getPath() + "/" + this.errorFolder), file)) {
                    DocumentFile docFile = buildDocumentFile(filename, file);
                    if (docFile != null) {
                        return docFile;
                    }
                }
            }
        }
        // MISSING_BEAN_ERROR entries have no bean, so there is no stored file to fall back on.
        if (docsInfos.getState() != DocumentState.MISSING_BEAN_ERROR) {
            DocumentBean docbean = this.documentBeanService.getDocById(docsInfos.getID());
            if (docbean == null || docbean.getFileId() == null || docbean.getFileId().isEmpty()) {
                return null;
            } else {
                return this.documentFileDao.getById(docbean.getFileId());
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. Path.startsWith compares whole
     * name elements, so "/in/error2" is not inside "/in/error". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File pFolder, File pFile) {
        try {
            return pFile.getCanonicalFile().toPath().startsWith(pFolder.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null for a missing file, or when opening it fails, which is logged. Otherwise it
     * returns a DocumentFile with no id and an open FileInputStream.
     */
    private DocumentFile buildDocumentFile( String pFileName, File pFile) {
        if (pFile == null || ! pFile.exists()) {
            return null;
        } else {
            try {
                return new DocumentFile(null, pFileName, pFile.length(),
                        OBFileUtil.getContentType(pFile.toPath()), new FileInputStream(pFile));
            } catch (IOException e) {
               logger.error("Can not load DMS File", e);
            }
        }
        return null;
    }

    /**
     * Each document is resubmitted through its own input way. allWaysFailed records whether that
     * attempt could not even be started. It then decides whether the bean is dropped or the stored
     * copy is sent again.
     */
    public void reinterpretErrorDocument(List<DocumentInformation> docsInfos) {
        if (docsInfos == null) {
            return;
        }
        docsInfos.forEach(d -> {
            boolean allWaysFailed = false;
            InputWay inputWay = d.getInputWay();
            if (inputWay instanceof DMSFolderInputWay) {
                DMSFolderInputWay dmsFolderInputWay = (DMSFolderInputWay) inputWay;
                DMSFolder dmsErrorFolder = dmsService.getDocumentErrorFolder(dmsFolderInputWay.getDmsFolder());
                if (dmsErrorFolder != null) {
                    // The message is sent with no sender and is not awaited, so reaching this line
                    // counts as success.
                    dmsAbsorptionActor.tell(new ReinterpretDocumentMessage(d.getIDDMS(), dmsErrorFolder.getIDDMS(), inputWay), null);
                } else {
                    allWaysFailed = true;
                }
            }
            if (inputWay instanceof DirectUploadInputWay) {
                DirectUploadInputWay directUploadInputWay = (DirectUploadInputWay) inputWay;

                // Direct uploads have no error folder, so the file is rebuilt from the content
                // stored in the database.
                File errorFile = this.tryTocreateErrorFileFromDB(d);
                if(errorFile != null && errorFile.exists()) {
                    akkaRunner.sendPriorDocuments(errorFile, d.getFilename(), directUploadInputWay);
                } else {
                    allWaysFailed = true;
                }

            } else if (inputWay instanceof LocalFolderInputWay) {
                LocalFolderInputWay folderInputWay = (LocalFolderInputWay) inputWay;
                String filename = d.getFilename();
                // The file is moved from the error folder back into the input folder before
                // processing. Both paths must stay inside their folders.
                File errorFile = new File(folderInputWay.getPath() + "/" + this.errorFolder + "/" + filename);
                File destErrorFile = new File(folderInputWay.getPath() + "/" + filename);
                if (isInsideFolder(new File(folderInputWay.getPath() + "/" + this.errorFolder), errorFile)
                        && isInsideFolder(new File(folderInputWay.getPath()), destErrorFile)
                        && errorFile.exists()) {
                    try {
                        // FileUtils.moveFile throws when the destination already exists. That
                        // IOException marks the document as failed, and processing does not start.
                        FileUtils.moveFile(errorFile, destErrorFile);
                        akkaRunner.processFiles(Collections.singletonList(destErrorFile),
                                true, true, false, null);
                    } catch (IOException e) {
                        allWaysFailed = true;
                    }
                } else {
                    allWaysFailed = true;
                }
            }
            // Only documents with a bean reach this step. On success the old bean is removed,
            // because the resubmission creates its own. On failure the stored copy is sent again
            // with a new empty bean, and the old bean is kept.
            if(d.getState() != DocumentState.MISSING_BEAN_ERROR) {
                if(allWaysFailed) {
                    File errorFile = this.tryTocreateErrorFileFromDB(d);
                    String extension = FilenameUtils.getExtension(d.getFilename());
                    if(errorFile != null && errorFile.exists()) {
                        akkaRunner.sendDocuments(errorFile, d.getInputWay(), OBFileUtil.getFileNameWithoutExtension(d.getFilename()),
                                extension, d.getIDDMS(), new DocumentBean());
                    }
                }
                if(!allWaysFailed) {
                    documentBeanService.removeDocBeanAndAllCompanionFiles(d.getID());
                }
            }
        });
    }

    /**
     * Writes the bean's stored file to a temp file named from the document's filename and
     * extension, for example ("inv.pdf", ".pdf"). Returns null when there is no bean, no file id,
     * no stored file or no extension, or when the write fails.
     */
    private File tryTocreateErrorFileFromDB(DocumentInformation d) {
        DocumentBean docbean = this.documentBeanService.getDocById(d.getID());
        if (docbean != null && docbean.getFileId() != null && !docbean.getFileId().isEmpty()) {
            DocumentFile docFile = this.documentFileDao.getById(docbean.getFileId());
            String extension = FilenameUtils.getExtension(d.getFilename());
            if (docFile != null && extension != null && !extension.isEmpty()) {
                try {
                    File tempFile = OBFileUtil.createFileInTempFolder(d.getFilename(), "." + extension);
                    OBFileUtil.writeFile(docFile.getContent(), tempFile.getPath());
                    return tempFile;
                } catch (IOException e) {
                    logger.error("Enable to create file from database", e);
                }
            }
        }
        return null;
    }
}
