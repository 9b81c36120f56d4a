package src.console.AkkaRunner;

import akka.actor.ActorRef;

import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.facade.bean.GeneralWorkflowFacade;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.exceptions.OBFileException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.process.ProcessingFileInError;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.observices.FileService;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import play.Logger;

/**
 * Class called by external objects to start {@link AppAkkaActorManager}
 *
 */
public class AppAkkaRunner {
    /**
     * Logger of AppAkkaRunner. Use the log level defined in application.conf
     */
    private final static Logger.ALogger logger = Logger.of(AppAkkaRunner.class);
    /**
     * The object contains reference on {@link AppAkkaActorManager}
     */
    private final ActorRef actor;
    /**
     * The object contains reference on {@link AppAkkaActorManagerReinterpret}
     */
    private final ActorRef actorReinterpret;
    /**
     * The object contains reference on {@link FileService}
     */
    private final FileService fileService;
    /**
     * The object contains reference on {@link BuyerService}
     */
    private final BuyerService buyerService;
    /**
     * The object contains reference on {@link DocumentBeanDao}
     */
    private final DocumentBeanDao documentBeanDao;
    /**
     * The object contains reference on {@link LogService}
     */
    private final LogService logService;
    /**
     * The object contains reference on {@link MessagesI18n}
     */
    private final MessagesI18n messagesI18n;
    /**
     * The object contains reference on {@link GeneralWorkflowFacade}
     */
    private final GeneralWorkflowFacade facadeDocBean;

    /**
     * Constructor
     *
     * @param fileService         contains reference on {@link FileService}
     * @param documentBeanDao     contains reference on {@link DocumentBeanDao}
     * @param buyerService        contains reference on {@link BuyerService}
     * @param pActorsManager      App actor
     */
    @Inject
    public AppAkkaRunner(FileService fileService, DocumentBeanDao documentBeanDao,
                         BuyerService buyerService, GeneralWorkflowFacade pGeneralWorkflowFacade,
                         @Named("actorsManager") ActorRef pActorsManager, @Named("actorsManagerReinterpret") ActorRef pActorsManagerReinterpret,
                         LogService logService, MessagesI18n messagesI18n) {
        this.documentBeanDao = documentBeanDao;
        this.fileService = fileService;
        this.buyerService = buyerService;
        this.logService = logService;
        this.messagesI18n = messagesI18n;
        this.facadeDocBean = pGeneralWorkflowFacade;
        logger.debug("-- Init actor runner --");
        this.actor = pActorsManager;
        this.actorReinterpret = pActorsManagerReinterpret;
    }

    /**
     * Process to be run on the files
     *
     * @param scannedFiles                files to be processed
     * @param deleteScannedFileAfterProcess true for deleting proceed files else false, the source files
     * @param moveFileBeforeProcess         true for moving files to processing folder before processing
     * @param prior                         true if this files is a prior
     */
    public void processFiles(Collection<File> scannedFiles, boolean deleteScannedFileAfterProcess, boolean moveFileBeforeProcess, boolean prior, ProcessingFileInError processingFileInError) {
        for (File file : scannedFiles) {
            String parentPath = file.getParent();
            // Without a move, buyers are looked up from the grandparent folder, one level above
            // the file's folder.
            if (!moveFileBeforeProcess && file.getParentFile() != null) {
                parentPath = file.getParentFile().getParent();
            }
            List<Buyer> buyers = buyerService.getBuyerByPath(parentPath);
            if (file.isFile()) {
                //Recuperation de l'ensemble des buyer existant/ paramétré
                if (buyers != null) {
                    try {
                        File newFile = file;
                        // The folder the buyers were looked up by, so the input way is that of the
                        // watched folder, taken before any move.
                        String sourceFolder = parentPath;
                        if (moveFileBeforeProcess) {
                            newFile = fileService.moveFileToInProgressFolder(file);
                        }

                        // Cleared before the lock attempt, so an earlier error entry is dropped
                        // even if the file is already being processed.
                        removeFileFromError(processingFileInError, file);

                        // Try to work on file (lock)
                        if (SharedVariables.getInstance().tryToRegisterProcessingFile(newFile.getAbsolutePath())) {
                            DocumentBean bean = new DocumentBean();
                            bean.setFilename(newFile.getName());
                            // create a sequence
                            bean.setDocumentNumber(documentBeanDao.getNextSequence());
                            bean.setInputWay(InputWay.getInputWay(bean, sourceFolder));
                            // Send DocumentBean actor System
                            ParamsDocumentMessage params = new ParamsDocumentMessage(newFile, bean, deleteScannedFileAfterProcess, buyers, prior);
                            // Sent with no sender; replies come back through the manager, not
                            // here.
                            actor.tell(params, null);
                        }
                    } catch (OBFileException e) {
                        ProcessingFileInError fileInError = processingFileInError;
                        if(fileInError != null) {
                            // An existing error entry counts another failure; a new entry is made
                            // for the first failure, and either way it is registered again.
                            processingFileInError.addFail();
                        }else {
                            fileInError = new ProcessingFileInError(file.getAbsolutePath());
                        }

                        SharedVariables.getInstance().registerProcessingFileInErrors(fileInError);
                    }
                }
            }
        }
    }

    /**
     * Remove given file from processing files in error if the file is listed
     * @param processingFileInError
     * @param file
     */
    private void removeFileFromError(ProcessingFileInError processingFileInError, File file) {
        ProcessingFileInError fileInError = processingFileInError;

        if(fileInError == null) {
            fileInError = SharedVariables.getInstance().getProcessingFileInErrorByPath(file.getAbsolutePath());
        }

        if(fileInError != null) {
            SharedVariables.getInstance().unRegisterProcessingFileInErrors(fileInError);
        }
    }

    /**
     * Launch the processing of Prior documents. This process is used only
     * for Prior documents.
     *
     * @param priorFile information about the prior File.
     */
    public void sendPriorDocuments(File priorFile, String pFileName, DirectUploadInputWay pDirectUploadInputWay) {
        Buyer buyer = buyerService.getBuyerByID(pDirectUploadInputWay.getBuyerID());
        // Get the content of the file
        if (priorFile.isFile() && buyer != null) {
            // Try to work on file (lock)
            if (SharedVariables.getInstance().tryToRegisterProcessingFile(priorFile.getAbsolutePath())) {
                // Create the DocumentBean
                DocumentBean bean = new DocumentBean();
                bean.setFilename(pFileName);
                bean.setInputWay(pDirectUploadInputWay);
                // Save the File information
                try {
                    // When the save fails, the path is released and no message is sent.
                    bean.setFileId(facadeDocBean.saveFile(priorFile));
                    documentBeanDao.save(bean);
                } catch (IOException e) {
                    logger.error("Cannot save the prior file " + priorFile.getAbsolutePath(), e);
                    SharedVariables.getInstance().unRegisterProcessingFile(priorFile.getAbsolutePath());
                    return;
                }
                // Unlike sendDocuments, the number is set after save, so the stored bean lacks it
                // until it is saved again.
                bean.setDocumentNumber(documentBeanDao.getNextSequence());
                // Send DocumentBean actor System
                ParamsDocumentMessage params = new ParamsDocumentMessage(priorFile, bean, true, Collections.singletonList(buyer), true);
                actor.tell(params, null);
            } else {
                logger.info("File already processing");
            }
        }
    }

    /**
     * Launch the processing of DMS documents.
     *
     * @param dmsDocument information about the DMS Document.
     */
    public void sendDMSDocuments(File pFile, DMSFolderInputWay pDMSFolderInputWay, DMSDocument dmsDocument) {
        if (dmsDocument != null) {
            DocumentBean bean = new DocumentBean();
            List<Buyer> buyers = sendDocuments(pFile, pDMSFolderInputWay, dmsDocument.getName(), dmsDocument.getExtension(), dmsDocument.getIDDMS(), bean);

            // An empty list means no message was sent, so no absorption log is written.
            if (!buyers.isEmpty()) {
                StringBuilder strBuyers = new StringBuilder();
                for (Buyer b : buyers) {
                    if (strBuyers.length() > 0) {
                        strBuyers.append("; ");
                    }
                    strBuyers.append(b.getName());
                }

                logService.sendAddLog(new Log("(" + strBuyers.toString() + ") " + messagesI18n.getMessage("log.message.document.absorption.dms")
                        + " " + dmsDocument.getName() + " [" + dmsDocument.getIDDMS()
                        + "]", Log.ACTION.ABSORPTION, Log.TOPIC.DOCUMENTS, bean.getId(), "CAPTURE_SYSTEM"));
            }
        }
    }

    /**
     * Launch the processing of documents from an input way.
     *
     * @param pInputWay          information about the input way folder
     * @param pName              : name of new file
     * @param pExtension         : extension of new file
     * @param pFile              : file to be processed
     * @return A list of actived Buyer
     */
    public List<Buyer> sendDocuments(File pFile, InputWay pInputWay, String pName, String pExtension, String pIDDms, DocumentBean pBean) {
        if (pInputWay != null && pInputWay.getPath() != null && pName != null && pExtension != null) {
            List<Buyer> buyers = buyerService.getBuyerByPath(pInputWay.getPath());

            // An empty buyer list skips the file, unlike processFiles.
            if (buyers != null && !buyers.isEmpty()) {
                // Try to work on file (lock)
                if (SharedVariables.getInstance().tryToRegisterProcessingFile(pFile.getAbsolutePath())) {
                    // Create the DocumentBean
                    pBean.setFilename(pName + "." + pExtension);
                    pBean.setDocumentNumber(documentBeanDao.getNextSequence());

                    if (pIDDms != null) {
                        // Initialize document to DMS state
                        pBean.getDocumentOutputs().setOutput(new DocumentOutputDMS(DocumentOutput.STATE.SENT, pIDDms, null));
                    }
                    pBean.setInputWay(pInputWay);
                    // Save DocumentBean
                    documentBeanDao.save(pBean);
                    // Send DocumentBean actor System
                    ParamsDocumentMessage params = new ParamsDocumentMessage(pFile, pBean, true, buyers, false);
                    actor.tell(params, null);
                    return buyers;
                } else {
                    logger.info("File already processing");
                }
            }
        }
        // Returned for invalid input, no buyers, or a file already being processed; callers cannot
        // tell these cases apart.
        return Collections.emptyList();
    }

    /**
     * Relaunch Actor for each Iterable<String> parameter
     *
     * @param pBeans the ids of the document beans to reinterpret
     */
    public void reInterpretDocumentBeans(Iterable<String> pBeans) {
        logger.info("Start Reinterpret documents");
        for (String beanId : pBeans) {
            AppAkkaActorReinterpret.ReinterpretDocumentMessage message = new AppAkkaActorReinterpret.ReinterpretDocumentMessage(beanId);
            // Each id is sent on its own with no sender; a null id reaches the actor, which
            // ignores it.
            actorReinterpret.tell(message, null);
        }
        logger.info("End Reinterpret documents");
    }
}
