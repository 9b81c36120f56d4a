/*
 * Runs one source file through capture. A PDF is opened with PDFBox, an unencrypted temporary copy
 * is written if needed, and a PDF over the configured page threshold is cut into chunks that are
 * processed one by one and merged back into a single bean; any other file goes straight to
 * processDocument. processDocument saves the bean if it has no id, builds its RDocument with
 * ImageInput, and finishBeanProcess stores the file, links it to the bean and generates previews.
 * applyWorkflowToBean then marks OCR done, finds the buyer, deletes the working PDF and hands the
 * bean to InterpretWorkflow.
 */
package src.console;

import com.google.inject.Inject;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.common.utils.PDFUtils;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.facade.bean.GeneralWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBFileException;
import com.drarotro.easycapture.core.model.exceptions.OBLargeDocumentException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.services.thumbnail.ThumbnailService;
import com.drarotro.easycapture.observices.DocumentEditionService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import play.Logger;

import src.workflow.finder.BuyerFinder;

public class AppWorkflow {

	private static final Logger.ALogger logger = Logger.of(AppWorkflow.class);
	private final InterpretWorkflow interpretWorkflow;
	private final GeneralWorkflowFacade facadeDocBean;
	private final ImageInput imageInput;
	private final ThumbnailService thumbnailService;
	private final BuyerFinder buyerFinder;
	private final DocumentBeanDao beanDao;
	private final DocumentDetectionDao documentDetectionDao;
	private final DocumentEditionService documentEditionService;
	/**
	 * Page threshold read from configuration with a default of 100; a PDF with more pages is split
	 * into chunks of at most this many pages.
	 */
	private final int nbPageForTooLargeDocument;


	@Inject
	public AppWorkflow(InterpretWorkflow interpretWorkflow, GeneralWorkflowFacade facadeDocBean, 
			ImageInput imageInput, ThumbnailService thumbnailService, BuyerFinder buyerFinder,
			DocumentBeanDao beanDao, DocumentDetectionDao documentDetectionDao, 
			DocumentEditionService documentEditionService, IOBConfiguration  pConf) {

		this.interpretWorkflow = interpretWorkflow;
		this.facadeDocBean = facadeDocBean;
		this.imageInput = imageInput;
		this.thumbnailService = thumbnailService;
		this.buyerFinder  = buyerFinder;
		this.beanDao = beanDao;
		this.documentDetectionDao = documentDetectionDao;
		this.documentEditionService = documentEditionService;

		nbPageForTooLargeDocument = pConf.getInt("app.engine.document.splitsizetogenerateocr",100);

		logger.debug("-- Init AppWorkflow --");
	}


	/**
	 * OcrException, OBFileException and IllegalArgumentException are rethrown unchanged. Any other
	 * exception, including IOException and OBLargeDocumentException, is logged and turned into a
	 * null return, so callers must check for null.
	 */
	public List<DocumentBean>  apply (File docSrcFile, List<Buyer> buyers, DocumentBean bean) throws OcrException, OBFileException {

		try {
			return applyPriv( docSrcFile,buyers, bean);
		} catch (OcrException | OBFileException | IllegalArgumentException e) {
			throw e; 
		} catch (Exception e) {
			logger.error("Exception throw in on apply workflow for file: "+docSrcFile.getAbsolutePath(),e);
			return null;
		} 
	}



	private List<DocumentBean>  applyPriv (File docSrcFile, List<Buyer> buyers, DocumentBean pBean) throws IOException, OcrException, OBFileException, OBLargeDocumentException{

		DocumentBean bean;

		logger.info(docSrcFile.getName() + " - Start file");
		//Handling of pdf document
		if(docSrcFile.getName().endsWith(".pdf")) {
			bean = handlePdfDocuments(docSrcFile, pBean);
		} else {
			bean = processDocument(docSrcFile, pBean);  //Saves the bean in mongo if needed, then registers the file
		} 

		bean = applyWorkflowToBean(docSrcFile, buyers, bean);  

		// The list always holds exactly one bean, even after a large PDF was split, because the
		// chunks are merged first.
		return Collections.singletonList(bean);
	}

	private DocumentBean handlePdfDocuments(File docSrcFile, DocumentBean pBean) throws OBFileException, OBLargeDocumentException {




		// Points at the source file unless the PDF is encrypted, in which case it is replaced by a
		// decrypted temporary copy.
		File fileToUse = docSrcFile;

		PDDocument docFile=null;
		try{



			docFile = PDDocument.load(docSrcFile);

			if(docFile.isEncrypted()) {
				logger.debug("PDF File is encrypted");
				// With all security marked for removal, save writes the copy without encryption;
				// the source file itself is not rewritten.
				docFile.setAllSecurityToBeRemoved(true);
				fileToUse = OBFileUtil.createFileInTempFolder(docSrcFile.getName(), ".pdf");
				docFile.save( fileToUse );
			}

			DocumentBean bean;
			if (docFile.getNumberOfPages()> nbPageForTooLargeDocument ) {
				bean = handleLargeDocument(fileToUse, pBean, docFile);
			} else {
				// All other documents processed normally...
				bean = processDocument(fileToUse, pBean);    //Saves the bean in mongo if needed, then registers the file
			}
			// For an unencrypted PDF, fileToUse is docSrcFile, so this deletes the input file
			// itself. In the recursive calls from handleLargeDocument it removes the chunk's
			// temporary file.
			if (fileToUse.exists()) {
				fileToUse.delete();
			}

			// Closing waits until processing ends because handleLargeDocument copies pages out of
			// docFile while building its chunks.
			closePDDocument(docFile);
			return bean;
		}catch(InvalidPasswordException ex){
			closePDDocument(docFile);
			throw  new OBFileException ("PDF File is password protected",ex);

		}  catch (FileNotFoundException ex) { 
			closePDDocument(docFile);
			throw  new OBFileException ("PDF File not found or already processing",ex);
		} catch (IOException ex) {
			closePDDocument(docFile);
			throw  new OBFileException ("Problem with handling of document",ex);
		} catch (Exception e) {
			closePDDocument(docFile);
			// Unchecked exceptions such as OBLargeDocumentException close the document and
			// propagate as they are.
			throw e;
		}
	}

	/**
	 * Errors on close are swallowed so that they never replace the exception already being
	 * handled.
	 */
	private void closePDDocument(PDDocument docFile) {
		if (docFile != null) {
			try {
				docFile.close();
			} catch (IOException e1) {
				// do nothing as we just tried to close file
			}
		}
	}




	/**
	 * Does nothing when the bean has no RDocument. When PDFUtils says output is the original, the
	 * source file replaces the RDocument's PDF, so the stored file and the previews come from the
	 * input itself. The id returned by saveFile links the bean to that file and keys the previews.
	 */
	private void finishBeanProcess(File docSrcFile, DocumentBean bean ) throws IOException {
		// si pas de RDocument >> rien a sauver
		if (bean.getRdocument()  != null ) {

			if (PDFUtils.outputIsOriginal()) {
				bean.getRdocument().setPDF(docSrcFile);
			}
			logger.info(docSrcFile.getName()  + " - Register the file in mongodb");
			String newSavedDocumentFileID = facadeDocBean.saveFile(bean.getRdocument().getPDF());

			logger.info(docSrcFile.getName()  + " - Register documentBean In MongoDB");
			facadeDocBean.setFileInformation(bean, newSavedDocumentFileID);

			logger.info(docSrcFile.getName()  + " - GeneratePreviews");
			thumbnailService.generatePreviews(bean.getRdocument().getPDF(),bean.getNbPage(), newSavedDocumentFileID);
		}
	}

	/**
	 * Worked example with a threshold of 100 and 250 pages: pages 0–99 fill chunk 1, which is
	 * saved and processed when iPage reaches 100. Pages 100–199 form chunk 2, saved at iPage 200.
	 * Pages 200–249 remain and are handled after the loop, giving three sub-beans that are then
	 * merged. The first chunk reuses pBean; each later chunk gets a fresh bean carrying the source
	 * filename.
	 */
	private DocumentBean handleLargeDocument(File docSrcFile, DocumentBean pBean, PDDocument docFile) throws IOException, OBLargeDocumentException, OBFileException {

		logger.info(docSrcFile.getName() + " - Document is too large. it will be split"); 

		List<DocumentBean> subDocBeans = new ArrayList<DocumentBean>();

		DocumentBean newDocumentBean = pBean;
		PDDocument newDocumentFile = new PDDocument();

		DocumentBean mergedBean= null;
		for(int iPage = 0; iPage<docFile.getNumberOfPages(); iPage++ ) {
			if (newDocumentFile.getNumberOfPages()>=nbPageForTooLargeDocument) {
				// Sub document is full: process it and start a new one
				File nFile = OBFileUtil.createFileInTempFolder(docSrcFile.getName() + "_subFile_" + (subDocBeans.size() + 1) + "_", ".pdf");
				newDocumentFile.save(nFile);
				// A chunk has at most the threshold number of pages, so the recursive call takes
				// the normal path and deletes the chunk's temporary file when done.
				DocumentBean nDocBean = handlePdfDocuments(nFile, newDocumentBean);
				subDocBeans.add(nDocBean);

				// Each sub-bean is saved so that mergePDF below can find it by id.
				beanDao.save(nDocBean);
				newDocumentFile.close();

				newDocumentBean = new DocumentBean();
				newDocumentBean.setFilename(docSrcFile.getName());	
				newDocumentFile = new PDDocument();
			}
			// Pages are taken from docFile rather than copied out of it, which is why docFile
			// stays open until every chunk has been saved.
			newDocumentFile.addPage(docFile.getPage(iPage));
		}

		if (newDocumentFile.getNumberOfPages()>0) {
			// Process the remaining pages

			File nFile = OBFileUtil.createFileInTempFolder(docSrcFile.getName() + "_subFile_" + (subDocBeans.size() + 1) + "_", ".pdf");
			newDocumentFile.save(nFile);
			DocumentBean nDocBean = handlePdfDocuments(nFile, newDocumentBean);
			subDocBeans.add(nDocBean);
			beanDao.save(nDocBean);

			newDocumentFile.close();
		}
		logger.info(docSrcFile.getName() + " - Merged subDocuments");	

		try {
			//  merge subbeans in full merged bean
			String newBeanID = documentEditionService.mergePDF(subDocBeans.stream().map(DocumentBean::getId).collect(Collectors.toList()), false);
			mergedBean = beanDao.getById(newBeanID);


			// When output is the original, the merged file is deleted from storage and replaced by
			// the source PDF, so the stored file is the input itself rather than a rebuilt copy.
			if (newBeanID != null && PDFUtils.outputIsOriginal()) {

				facadeDocBean.deleteFile(mergedBean.getFileId());
				mergedBean.getRdocument().setPDF(docSrcFile);

				logger.info(docSrcFile.getName()  + " - Register the original file in mongodb");
				String newSavedDocumentFileID = facadeDocBean.saveFile(docSrcFile);

				logger.info(docSrcFile.getName()  + " - Register documentBean In MongoDB");
				facadeDocBean.setFileInformation(mergedBean, newSavedDocumentFileID);
			}


		} catch (Exception e) {
			throw new OBLargeDocumentException("Error on merge very large document",e);
		}	

		logger.info(docSrcFile.getName() + " - Get Merged subDocuments");	   	
		return mergedBean;	 
	}

	private DocumentBean  applyWorkflowToBean(File docSrcFile, List<Buyer> buyers, DocumentBean pBean) {
		// The bean returned by ocrDone is the one used from here on, not the argument.
		DocumentBean bean = facadeDocBean.ocrDone(pBean, pBean.getRdocument());

		logger.info(docSrcFile.getName() + " - Find Buyer");
		buyerFinder.apply(bean.getRdocument() , bean, buyers);


		// Delete the pdf
		if (bean.getRdocument().getPDF() != null) {
			// The working PDF is deleted before interpretation starts, so interpretDocument runs
			// after the file has been removed.
			bean.getRdocument().getPDF().delete();
		}

		logger.info(docSrcFile.getName() + " - Apply the good workflow to rdocuments");
		interpretWorkflow.interpretDocument(bean);
		logger.info(docSrcFile.getName() + " - End of file");
		return bean;
	}


	private DocumentBean processDocument(File docSrcFile, DocumentBean bean) throws IOException {

		logger.info(docSrcFile.getName() + " - Get RDocument of the file docSrcFile");

		// Saving first gives a new bean an id, which the RDocument below is created with; a bean
		// that already has an id is not saved again here.
		if  (bean.getId() == null || bean.getId().isEmpty()) {
			beanDao.save(bean);
		}
		// The empty Rectangle and 0 are only starting values; ImageInput.apply returns the filled
		// document that replaces this one.
		RDocument initialDocument = new RDocument( new Rectangle(), bean.getId(), 0);
		initialDocument.setDocumentDetectionDao(documentDetectionDao);

		initialDocument = imageInput.apply(docSrcFile, initialDocument);
		bean.setRdocument(initialDocument);
		bean.setNbPage(initialDocument.getNbPage());
		
		finishBeanProcess(docSrcFile, bean);
		return bean;
	}    	  

	public void reset () {
		imageInput.reset();
	}
}
