package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

/**
 * The steps of the capture workflow that store a document: its file (GridFS) and its bean once the OCR is done.
 */
public class GeneralWorkflowFacade {

	protected final DocumentBeanDao beanDao;
	protected final DocumentFileDao fileDao;

	@Inject
	public GeneralWorkflowFacade(DocumentBeanDao beanDao, DocumentFileDao fileDao) {
		this.beanDao = beanDao;
		this.fileDao = fileDao;
	}

	/** Stores the file. @return the id of the stored file */
	public String saveFile(File file) throws IOException {
		DocumentFileInfo info = new DocumentFileInfo(file.getName(), file.length());
		info.setContentType(OBFileUtil.getContentType(file.toPath()));
		try (InputStream content = Files.newInputStream(file.toPath())) {
			return fileDao.save(info, content);
		}
	}

	/** Links the stored file to the bean and saves the bean. */
	public void setFileInformation(DocumentBean bean, String fileId) {
		bean.setFileId(fileId);
		beanDao.save(bean);
	}

	public void deleteFile(String fileId) {
		if (fileId != null) {
			fileDao.remove(fileId);
		}
	}

	/** Gives the bean its OCR (pages already stored by the OCR), dates the step and saves the bean. @return the bean */
	public DocumentBean ocrDone(DocumentBean bean, RDocument rdoc) {
		if (rdoc != null) {
			bean.setRdocument(rdoc);
			bean.setNbPage(rdoc.getNbPage());
		}
		bean.setLastStageDone(new Date());
		beanDao.save(bean);
		return bean;
	}
}
