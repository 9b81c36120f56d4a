/*
 * Moves a failed document into the error area that matches how it came in, then records its
 * failure state. putFileInError does nothing without a file. Otherwise moveFileInError picks the
 * move from the bean's input way: a DMS folder, a direct upload, or any other way, which goes
 * through the local file service. The move runs before the state is saved, so a filename it
 * changes is stored in that same save.
 */
package com.drarotro.easycapture.observices;

import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

/**
 * Document manipulation service
 */
public class DocumentAbsorptionService {

    private final DocumentBeanService documentBeanService;
    private final DMSService dmsService;
    private final FileService fileService;

    @Inject
    public DocumentAbsorptionService(DocumentBeanService documentBeanService, DMSService dmsService, FileService fileService) {
        this.documentBeanService = documentBeanService;
        this.dmsService = dmsService;
        this.fileService = fileService;
    }


    public void putFileInError(DocumentBean pBean, DocumentState pDocumentState, File pFile) {
        if (pFile == null) {
            return;
        }
        // The move must come first: it may rewrite the bean's filename, and the save below is what
        // persists that new name.
        moveFileInError(pBean, pFile);

        if (pBean != null && pDocumentState != null) {
            pBean.setState(pDocumentState);
            this.documentBeanService.saveDocumentBean(pBean);
        }
    }

    private void moveFileInError(DocumentBean pBean, File pFile) {
        if (pBean == null || pBean.getInputWay() == null) {
            return;
        }

        if (pBean.getInputWay() instanceof DMSFolderInputWay) {
            DMSFolderInputWay pDMSSource = (DMSFolderInputWay) pBean.getInputWay();
            // DMS documents carry no extension, so the name is split. For example, "scan.pdf"
            // becomes name "scan" with extension "pdf", and a name with no extension keeps its
            // name and gets "pdf".
            String extension = FilenameUtils.getExtension(pBean.getFilename());
            String fileName = pBean.getFilename();
            if (extension == null || extension.isEmpty()) {
                extension = "pdf";
            } else { // tant qu'on peu garder la trace de l'extension du fichier on la vire, le document DMS n'a pas d'extension.
                fileName = OBFileUtil.getFileNameWithoutExtension(fileName);
            }
            DMSDocument pDocError = new DMSDocument(pBean.getDocumentOutputs().getIDDMS(), fileName, extension);
            dmsService.moveFileToErrorFolder(pDocError, pDMSSource.getDmsFolder());
            // The bean now holds the extension-less DMS name, not the uploaded filename.
            pBean.setFilename(pDocError.getName());

        } else if (pBean.getInputWay() instanceof DirectUploadInputWay) {
            // Direct uploads have no error folder, so the file is deleted and the bean's filename
            // stays as it was.
            pFile.delete();
        } else {
            File movedFile = this.fileService.moveFileToErrorFolder(pFile);
            // A null result from the file service leaves the bean's filename unchanged.
            if (movedFile != null) {
                pBean.setFilename(movedFile.getName());
            }
        }
    }

}
