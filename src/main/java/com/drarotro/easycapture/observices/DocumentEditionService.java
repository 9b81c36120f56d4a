package com.drarotro.easycapture.observices;

import com.google.inject.Inject;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.OCRParams;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.logs.LogService;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;

import play.Logger;

import src.console.InterpretWorkflow;

public class DocumentEditionService {
  
  private static final Logger.ALogger logger = Logger.of(DocumentEditionService.class);

  private final DocumentBeanDao documentBeanDao;

  private final DocumentFileDao documentFileDao;

  private final DocumentImageDao documentImageDao;
  
  private final DocumentDetectionDao documentDetectionDao;

  private final ImageInput imageInput;

  private final InterpretWorkflow interpretWorkflow;

  private final LogService logService;

  private final MessagesI18n messagesI18n;

  private final IDMSService dmsService;
  
  private final InvoiceWorkflowFacade workflowFacade;

  private final Object lockImageInput = new Object();

  /**
   * Constructor
   *
   * @param pDocumentBeanDaoMongo The document bean DAO
   * @param pDocumentFileDaoMongo The document file DAO
   * @param pDocumentImageDaoMongo The document image DAO
   * @param pImageInput Image input controller
   */
  @Inject
  public DocumentEditionService(DocumentBeanDao pDocumentBeanDaoMongo,
      DocumentFileDao pDocumentFileDaoMongo, DocumentImageDao pDocumentImageDaoMongo,
      DocumentDetectionDao pDocumentDetectionDao,      
      ImageInput pImageInput,
      LogService pLogService,
      MessagesI18n pMessagesI18n,
      InterpretWorkflow pInterpretWorkflow,
      IDMSService dmsService,
      InvoiceWorkflowFacade pWorkflowFacade) {
    this.documentBeanDao = pDocumentBeanDaoMongo;
    this.documentFileDao = pDocumentFileDaoMongo;
    this.documentImageDao = pDocumentImageDaoMongo;
    this.documentDetectionDao = pDocumentDetectionDao;
    this.logService = pLogService;
    this.messagesI18n = pMessagesI18n;
    this.interpretWorkflow = pInterpretWorkflow;
    this.imageInput = pImageInput;
    this.dmsService = dmsService;
    this.workflowFacade=pWorkflowFacade;
  }
  
  /**
   * Rotate a document page
   *
   * @param pIdBean Id of the bean document
   * @param pRotations Map of page/rotations
   * @return True if the rotation has been done, false otherwise
   */
  public boolean rotatePDFPage(String pIdBean, Map<Integer, Integer> pRotations) {
    try {
      // Basic check of parameters
      if (pIdBean == null || pIdBean.isEmpty()) {
        return false;
      }
      
      // Get the document bean and its pdf file
      DocumentBean docBean = documentBeanDao.getById(pIdBean);
      if (docBean == null || docBean.getFileId() == null || docBean.getFileId().isEmpty()) {
        return false;
      }
      DocumentFile docFile = documentFileDao.getById(docBean.getFileId());
      if (docFile == null) {
        return false;
      }
      
      // Entries whose rotation is 0 are dropped; if every entry is 0 the method returns false
      // without touching the PDF or images.
      Map<Integer, Integer> rotations = removeEmptyRotation(pRotations);
      
      // If something is required to be rotated
      if (rotations.isEmpty()) {
        return false;
      }

      // Rotation and save the PDF document
      String newSavedDocumentFileID = rotatePageOfPDFDocument(rotations, docBean, docFile);
      if(newSavedDocumentFileID == null) {
        return false;
      }

      // Rotate the preview of the document
      rotatePreviewOfPDFDocument(rotations, docBean, docFile, newSavedDocumentFileID);

      // Delete the old file
      documentFileDao.remove(docFile.getId());

      // Fill the new id of the document to the bean document
      docBean.setFileId(newSavedDocumentFileID);

      // Save the document bean
      documentBeanDao.save(docBean);
      return true;
    } catch (Exception e) {
      logger.error("Can't rotate document bean : " + pIdBean, e);
      return false;
    }
  }
  
  /**
   * Builds a new map and leaves the argument unchanged. A null value in the argument throws on
   * unboxing in the v != 0 test, and the exception is caught by rotatePDFPage.
   */
  private Map<Integer, Integer> removeEmptyRotation(Map<Integer, Integer> pRotations){
    HashMap<Integer, Integer> rotations = new HashMap<Integer, Integer>();
    
    pRotations.forEach((k,v) -> {
      if(v != 0) {
        rotations.put(k, v);
      }
    });
    
    return rotations;
  }

  /**
   * Rotate the PDF's preview of a page
   *
   * @param pRotations Map of page/rotations
   * @param docBean Bean of the document
   * @param docFile PDF file of the page
   * @param newSavedDocumentFileID PDF file id of the document
   * @throws IOException 
   */
  private void rotatePreviewOfPDFDocument(Map<Integer, Integer> pRotations, DocumentBean docBean,
      DocumentFile docFile, String newSavedDocumentFileID) throws IOException {
    // Page images are indexed from 0 while the rotation map uses page numbers from 1: image i
    // corresponds to page i + 1.
    for (int i = 0; i < docBean.getNbPage(); i++) {
      DocumentFile imgPage = documentImageDao.getById(docFile.getId(), i);
      if (imgPage == null) {
        continue;
      }
      
      // Get the image to be rotated and check for each number page if rotation
      // has to be done
      int page = i + 1;
      if (pRotations.containsKey(page)) {

        // Rotate the image
        double rotation = pRotations.get(page);

        // Read the source image
        BufferedImage srcImage = ImageIO.read(imgPage.getContent());
        if (srcImage != null) {

          // Rotate the image
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          double rotationRadians = Math.toRadians(rotation);
          double sin = Math.abs(Math.sin(rotationRadians));
          double cos = Math.abs(Math.cos(rotationRadians));
          int w = srcImage.getWidth(null);
          int h = srcImage.getHeight(null);
          // The bounding box of the rotated image is computed from |cos| and |sin|. For example, a
          // 100x200 image rotated by 90 degrees gives 200x100, and rotated by 45 degrees gives
          // about 212x212.
          int neww = (int) Math.floor(w * cos + h * sin);
          int newh = (int) Math.floor(h * cos + w * sin);

          // ARGB leaves the corners not covered by a non-right-angle rotation transparent. The
          // result is always written as PNG, whatever the content type of the source image.
          BufferedImage bimg = new BufferedImage(neww, newh, BufferedImage.TYPE_INT_ARGB);
          Graphics2D g = bimg.createGraphics();

          // The image is centred in the larger canvas and rotated about its own centre, so no part
          // of it is clipped by the new bounds.
          g.translate((neww - w) / 2, (newh - h) / 2);
          g.rotate(rotationRadians, w / 2.0, h / 2.0);
          g.drawRenderedImage(srcImage, null);
          g.dispose();
          ImageIO.write(bimg, "png", os);
          imgPage = new DocumentFile(imgPage.getId(), imgPage.getFilename(), os.size(), "image/png", new ByteArrayInputStream(os.toByteArray()));
          os.flush();
          os.close();

          
          // Edit OCR
          if (docBean.getRdocument() != null) {
            docBean.getRdocument().setDocumentDetectionDao(documentDetectionDao);
            RPage pageI = docBean.getRdocument().getPage(page);

            if (pageI != null) {
              // The OCR page rectangle is replaced with the new pixel size of the rotated image,
              // so stored coordinates match the rotated preview.
              pageI.setRectangle(new Rectangle(0.0, 0.0, neww, newh));
              documentDetectionDao.save(pageI);
            }
          }
        }
      }

      // Save the new picture of the document Image dao
      DocumentFileInfo newDocumentFileInfoImage = new DocumentFileInfo(imgPage.getFilename(),
          imgPage.getFileSize());
      newDocumentFileInfoImage.setContentType(imgPage.getContentType());
      documentImageDao.save(newDocumentFileInfoImage, imgPage.getContent(), newSavedDocumentFileID,
          i);

      // Remove the old image
      documentImageDao.remove(imgPage.getId());

    }
  }

  /**
   * Rotate a PDF document
   *
   * @param pRotations Map of page/rotations
   * @param docBean Bean of the document
   * @param docFile PDF file of the page
   * @return id of the saved rotated document, or null if the document could not be loaded
   * @throws IOException 
   */
  private String rotatePageOfPDFDocument(Map<Integer, Integer> pRotations, DocumentBean docBean,
      DocumentFile docFile) throws IOException {
    
    // Load the document
    PDDocument document = PDDocument.load(docFile.getContent());
    String newSavedDocumentFileID = null;
    
    if (document != null) {
      // Rotate the pages of the document
      for (Map.Entry<Integer, Integer> pRotation : pRotations.entrySet()) {
        
        // Set the rotation
        int page = pRotation.getKey();
        int rotation = pRotation.getValue();
        if (document.getNumberOfPages() >= page
            && document.getPage(page - 1) != null) {
          // PDF rotation accumulates on top of the page's existing rotation and is reduced modulo
          // 360. For example, an existing 270 plus a request of 180 gives 90. Pages beyond the
          // page count are silently skipped.
          rotation = (document.getPage(page - 1).getRotation() + rotation) % 360;
          document.getPage(page - 1).setRotation(rotation);
        }
      }
      
      // Save the document
      try {
        newSavedDocumentFileID = saveDocumentFile(docFile, docBean, document);
      } finally {
        // Close the document 
        document.close();
      }
    }

    return newSavedDocumentFileID;
  }
  
 

  /**
   * Re-create the OCR of a document page
   *
   * @param pIdBean id of the document bean
   * @param page page to regenerate the layout
   * @return true if the OCR has been regenerated | false if not
   */
  public boolean regenerateOCR(String pIdBean, int page) {
    
    // Manage temporary files to be closed
    File tempFile = null;
    RDocument ocrDocument = null;
    PDDocument document = null;
    PDDocument rotatedPageOnly = null;
    
    try {
      // Basic check of parameters
      int indexPage = page - 1;
      if (pIdBean == null || pIdBean.isEmpty()) {
        return false;
      }
      
      // Get the document bean and its pdf file
      DocumentBean docBean = documentBeanDao.getById(pIdBean);
      if (docBean == null || docBean.getFileId() == null || docBean.getFileId().isEmpty()) {
        return false;
      }
      DocumentFile docFile = documentFileDao.getById(docBean.getFileId());
      if (docFile == null) {
        return false;
      }
      
      // Load the document
      document = PDDocument.load(docFile.getContent());
      
      // Create temporary file with a page to regenerate
      String tempFileName = docBean.getId() +  "_" + indexPage;
      tempFile = OBFileUtil.createFileInTempFolder(tempFileName, ".pdf");
      rotatedPageOnly = new PDDocument();
      // Only the requested page is copied into a one-page temporary PDF, so OCR runs on that
      // single page rather than on the whole document.
      rotatedPageOnly.importPage(document.getPage(indexPage));
      rotatedPageOnly.save(tempFile);
      
      // Create a document with this unique page to regenerate OCR
      ocrDocument = new RDocument(new Rectangle(), docBean.getId(), 1);
      ocrDocument.setDocumentDetectionDao(documentDetectionDao);

      // Generate OCR text
      synchronized (lockImageInput) {
        imageInput.reset();
        ocrDocument = imageInput.apply(tempFile, ocrDocument,
            new OCRParams(false));
      }
      
      tempFile.delete();

      if (ocrDocument == null) {
        rotatedPageOnly.close();
        document.close();
        return false;
      }
      
      // Remove old OCR, once the new one exists
      documentDetectionDao.removePage(docBean.getId(), page);

      // Get the new regenerated page
      RPage newocrPage = ocrDocument.getPage(1);
      if (newocrPage != null) {
        // The OCR result is numbered as page 1 of a one-page document, so its number is reset to
        // the real page before it is saved.
        newocrPage.setNumPage(page);
        documentDetectionDao.save(newocrPage);
      }
      
      // The OCR step can produce its own PDF file, which is deleted here so no temporary files are
      // left behind.
      if (ocrDocument.getPDF() != null) {
        ocrDocument.getPDF().delete();
      }
      
      //Close the documents
      rotatedPageOnly.close();
      document.close();
      return true;
    } catch (Exception e) {
      logger.error("Can't regenerateOCR for doc: " + pIdBean, e);
      // The cleanup steps below are independent of each other, so a failure while closing the
      // documents does not stop the temporary files from being deleted.
      try {
        // Close all documents
        if(rotatedPageOnly != null) {
          rotatedPageOnly.close();
        }
        
        if(document != null) {
          document.close();
        }
      } catch (Exception ex) {
          logger.error("Can't close documents from regenerate OCR " + pIdBean, ex);
      }
      
      if(tempFile != null) {
        tempFile.delete();
      } 
      
      if(ocrDocument != null && ocrDocument.getPDF() != null) {
        ocrDocument.getPDF().delete();
      }
      return false;
    }

  }

  /**
   * Split a PDF document into PDF documents
   *
   * @param pIdBean id of the document bean
   * @param listPages page numbers of each document to create
   * @param reinterpretMergedDocument true if the created documents should be reinterpreted
   * @return List of documents id created | Empty list if error occured
   */
  public List<String> splitPDF(String pIdBean, String[][] listPages, boolean reinterpretMergedDocument) {
    // The opened PDF documents, closed below even when the split fails
    PDDocument document = null;
    List<PDDocument> pdDocumentsCreated = new ArrayList<PDDocument>();
    try {
      
      // Get all objects (document bean, pdf file and images of pages)
      DocumentBean docBean = documentBeanDao.getById(pIdBean);
      // If there is a single range that lists every page in order (1..n), the original id is
      // returned unchanged and nothing is split. A null bean throws, and the exception is caught
      // below.
      if(!detectIfSplitIsNecessary(listPages, docBean)) {
        return Collections.singletonList(pIdBean);
      }
      
      // Read the OCR
      RDocument rDocument = docBean.getRdocument();
     
      ArrayList<DocumentFile> documentImages = new ArrayList<DocumentFile>();
      ArrayList<DocumentBean> createdDocumentsBeans = new ArrayList<DocumentBean>();
      
      // Images are preloaded in page order, so index pageInt - 1 matches the page number. A
      // missing image is stored as null in this list.
      for (int i = 0; i < docBean.getNbPage(); i++) {
        documentImages.add(documentImageDao.getById(docBean.getFileId(), i));
      }
      
      // Load the document
      DocumentFile docFile = null;
      if (docBean.getFileId() != null && !docBean.getFileId().isEmpty()) {
        docFile = documentFileDao.getById(docBean.getFileId());
        if (docFile != null) {
          document = PDDocument.load(docFile.getContent());      
        }
      }

      if (document == null) {
        return new ArrayList<String>();
      }
      
      PDPageTree allPages = document.getPages();
      
      // Split pages
      for(String[] pages : listPages) {
        
        // Prepare new document bean
        DocumentBean newDocumentBean = new DocumentBean();
        PDDocument newDocumentFile = new PDDocument();

        // Add the new pdf document to the list document created
        pdDocumentsCreated.add(newDocumentFile);
 
        // Save the document bean
        documentBeanDao.save(newDocumentBean);
        
        // New rdocument with page
        RDocument newRdocument = new RDocument(rDocument.getRectangle(), newDocumentBean.getId(), pages.length);
        newRdocument.setDocumentDetectionDao(documentDetectionDao);
        int newPageNumber = 1;
        
        // Loop through each pages to attach it to the new document
        for(String page : pages) {
          int pageInt = Integer.parseInt(page);
          
          // If page exists then attach it to the new document
          if(allPages.getCount() >= pageInt) {
            newDocumentFile.addPage(allPages.get(pageInt-1));
            
            // Add page to the new detection document
            RPage oldRPage = rDocument.getPageUncache(pageInt);
            if (oldRPage == null) {
              oldRPage = new RPage(newPageNumber, docBean.getRdocument().getRectangle(),
                  Collections.emptyList(), "", newPageNumber - 1);
            }
            
            // Set new page number
            oldRPage.setNumPage(newPageNumber);
            
            // Set the new offset
            oldRPage.imageOffset = (newPageNumber - 1);
   
            // Add to the detection document
            newRdocument.addNewRPage(oldRPage);
            newPageNumber++;
          }
        }

        // Some information's to transfer
        newDocumentBean.setBuyer(docBean.getBuyer());
        newDocumentBean.setThirdPart(docBean.getThirdPart());
        newDocumentBean.setDetectedThirdPart(docBean.getDetectedThirdPart());
        newDocumentBean.setFlatDocumentIndexes(docBean.getFlatDocumentIndexes());
        newDocumentBean.setNbPage(newDocumentFile.getNumberOfPages());
        
        // Copy the remaining information
        fillNewDocBeanInformations(docBean, newDocumentBean);
        
        // Save document file
        String newSavedDocumentFileID = saveDocumentFile(docFile, newDocumentBean,
            newDocumentFile);
        
        //Save the id of the pdf document into the bean
        newDocumentBean.setFileId(newSavedDocumentFileID);
        
        // Set the new document detection
        newDocumentBean.setRdocument(newRdocument);
        
        // Save the document bean
        documentBeanDao.save(newDocumentBean);
        
        // Loop to attach pictures of the document
        int nbPage = 0;
        // Image indexes are renumbered from 0 in the order pages were kept. This stays aligned
        // with the RPage offsets only when each listed page has both a PDF page and an image.
        for(String page : pages) {
          int pageInt = Integer.parseInt(page);
          if(documentImages.size() >= pageInt && documentImages.get(pageInt-1) != null) { 
            DocumentFile oldDocumentImage = documentImages.get(pageInt-1);
            
            //Save the new picture file info for the dms
            DocumentFileInfo newDocumentImageInfo = new DocumentFileInfo(oldDocumentImage.getFilename(),
                oldDocumentImage.getFileSize());
            newDocumentImageInfo.setContentType(oldDocumentImage.getContentType());
            
            //Save it also into the dms
            documentImageDao.save(newDocumentImageInfo, oldDocumentImage.getContent(),
                newSavedDocumentFileID, nbPage);
            nbPage++;
          }
        }
        
        // Log the creation
        createdDocumentsBeans.add(newDocumentBean);
        logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.create"), Log.ACTION.ADD,
            Log.TOPIC.DOCUMENTS, newDocumentBean.getId(), "CAPTURE_SYSTEM"));
      }
      
      //Close all opened documents
      for(PDDocument pdDocumentToCreate : pdDocumentsCreated) {
        // The new PDFs share page objects with the source document, so they are closed only after
        // they have all been saved, and the source is closed after them.
        pdDocumentToCreate.close();
      }
      document.close();
        
      // Delete the split document
      deleteDocumentBeanInBDDandDMS(docBean, true);

      // Reinterpret
      if (reinterpretMergedDocument) {
        reinterpretDocuments(createdDocumentsBeans);
      }
      
      return createdDocumentsBeans.stream().map(DocumentBean::getId).collect(Collectors.toList());
    } catch (Exception e) {
      logger.error("Error on document split : " + e.getMessage() + "; with document : "
          + pIdBean + "; parameters : " + Arrays.deepToString(listPages), e);
      // Close the documents still open (closing a closed one does nothing)
      for (PDDocument pdDocumentToClose : pdDocumentsCreated) {
        IOUtils.closeQuietly(pdDocumentToClose);
      }
      IOUtils.closeQuietly(document);
    }
    return new ArrayList<String>();
  }

  /**
   * Let's fill leftover bean document with old one
   *
   * @param docBean Old bean document
   * @param newDocumentBean Brand-new bean document
   */
  private void fillNewDocBeanInformations(DocumentBean docBean, DocumentBean newDocumentBean) {
    newDocumentBean.setFilename(docBean.getFilename());
    newDocumentBean.setDocumentType(docBean.getDocumentType());
    newDocumentBean.setCreation(new Date());
    newDocumentBean.setLastStageDone(new Date());
    newDocumentBean.setLocked(false);
    newDocumentBean.setUserEditingID(docBean.getUserEditingID());
    newDocumentBean.setUserEditingName(docBean.getUserEditingName());
    newDocumentBean.setUserEditingIDUser(docBean.getUserEditingIDUser());
    newDocumentBean.setPageOffset(0);
    newDocumentBean.setState(DocumentState.WORKFLOW_DONE);
    // Each new bean takes a new value from the sequence, so split and merge results never reuse
    // the source's document number.
    newDocumentBean.setDocumentNumber(documentBeanDao.getNextSequence());
  }

  /**
   * Save a document into PDF
   *
   * @param docFile Original document file
   * @param newDocumentBean Document bean
   * @param newDocumentFile PDF document
   * @return id of the document saved
   * @throws IOException 
   */
  private String saveDocumentFile(DocumentFile docFile, DocumentBean newDocumentBean,
      PDDocument newDocumentFile) throws IOException {
    
    // We first write the document into a temporary file
    final File tempFileStream = OBFileUtil
        .createFileInTempFolder(newDocumentBean.getFilename() + "_split", ".tmp");
    try {
      try (OutputStream fileOutputStream = new FileOutputStream(tempFileStream)) {
        newDocumentFile.save(fileOutputStream);
      }

      // Save the new file to the dms; the stream is closed even when the store throws
      try (InputStream fileInputStream = new FileInputStream(tempFileStream)) {
        final DocumentFileInfo newDocumentFileInfo = new DocumentFileInfo(
            newDocumentBean.getFilename(),
            tempFileStream.length());
        newDocumentFileInfo.setContentType(docFile.getContentType());
        return documentFileDao.save(newDocumentFileInfo,
            fileInputStream);
      }
    } finally {
      // The temporary file is deleted whether the save worked or not
      tempFileStream.delete();
    }
  }

  /**
   * Check if a PDF document requires to be split
   *
   * @param listPages List of pages
   * @param docBean Bean of the document
   * @return true if it is necessary to split | false if not
   */
  private boolean detectIfSplitIsNecessary(String[][] listPages, DocumentBean docBean) {

    //If not only one page range
    if(listPages.length != 1) {
      return true;
    }
    
    //If the range does not cover all pages of the document
    if(listPages[0].length != docBean.getNbPage()) {
      return true;
    }
    
    //Loop through all page number of the range
    for(int i=0 ; i<docBean.getNbPage(); i++) {
      // At this point listPages[0] has exactly getNbPage() entries, so indexing with i stays
      // within bounds.
      if(Integer.parseInt(listPages[0][i]) != (i+1)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Reinterpret documents
   *
   * @param createdDocumentsBeans List of documents beans
   * @throws OBException Exception can be thrown
   */
  private void reinterpretDocuments(ArrayList<DocumentBean> createdDocumentsBeans)
      throws OBException {
    
    // Beans are interpreted in order. An exception stops the remaining ones, and the split or
    // merge that called this returns as failed even though its documents were already saved and
    // the source deleted.
    for (DocumentBean bean : createdDocumentsBeans) {
      interpretWorkflow.interpretDocument(bean, true);
    }
    
  }

  /**
   * Merge PDF documents
   *
   * @param idBeans Ids of documents beans
   * @param reinterpretMergedDocument true if the merged documents should be reinterpreted
   * @return If there is an error it return an empty string else the id the merged document
   */
  public String mergePDF(List<String> idBeans, boolean reinterpretMergedDocument) {
    InputStream fileinputStream = null;
    OutputStream fileOutputStream = null;
    File tempFileStream = null;
    
    try {
      DocumentBean newDocumentBean = null;
      List<DocumentBean> docBeans = new ArrayList<DocumentBean>();
      ArrayList<DocumentFile> documentImages = new ArrayList<DocumentFile>();
      PDFMergerUtility ut = new PDFMergerUtility();
      RDocument newRdocument = null;
      String oldContentType = null;
      RPage oldPage = null;
      int pageCounter = 1;
      
      // Loop through all documents to be merged together
      for (String idbean : idBeans) {
        // Ids whose bean is missing are skipped. The new bean takes its buyer, third part and
        // indexes from the first bean that is found.
        DocumentBean docBean = documentBeanDao.getById(idbean);
        if (docBean == null) {
          continue;
        }
        
        //Add document bean to merge
        docBeans.add(docBean);
        
        // Create a document bean
        if (newDocumentBean == null) {
          newDocumentBean = new DocumentBean();
          newDocumentBean.setBuyer(docBean.getBuyer());
          newDocumentBean.setThirdPart(docBean.getThirdPart());
          newDocumentBean.setDetectedThirdPart(docBean.getDetectedThirdPart());
          newDocumentBean.setFlatDocumentIndexes(docBean.getFlatDocumentIndexes());
          fillNewDocBeanInformations(docBean, newDocumentBean);
          documentBeanDao.save(newDocumentBean);
        }
        
        // Create a merged detection document
        if (newRdocument == null) {
          newRdocument = new RDocument(docBean.getRdocument().getRectangle(), newDocumentBean.getId(), 0);
          newRdocument.setDocumentDetectionDao(documentDetectionDao);
        }
        
        // Merge also old page OCR information's
        for (int i = 1; i <= docBean.getRdocument().getNbPage(); i++) {
          oldPage = docBean.getRdocument().getPageUncache(i);
          if (oldPage == null) {
            oldPage = new RPage(pageCounter, docBean.getRdocument().getRectangle(),
                Collections.emptyList(), "", pageCounter - 1);  
          }
          
          // Set the new number
          oldPage.setNumPage(pageCounter);
        
          // Set the image offset of the page (0-based)
          oldPage.imageOffset = (pageCounter - 1);
          
          // Add the new page to the new detection document
          newRdocument.addNewRPage(oldPage);
          pageCounter++;
        }
        
        // Add the PDF document file to be merged
        if (docBean.getFileId() != null && !docBean.getFileId().isEmpty()) {
          DocumentFile docFile = documentFileDao.getById(docBean.getFileId());
          if (docFile != null) {
            ut.addSource(docFile.getContent());
            // The content type of the merged file comes from the last source PDF that was found.
            oldContentType = docFile.getContentType();
          }
        }
        
        // Get also images to be inserted in the new document image
        // Dao
        for (int i = 0; i < docBean.getNbPage(); i++) {
          DocumentFile docFile = documentImageDao.getById(docBean.getFileId(),i);
          if (docFile != null) {
            documentImages.add(docFile);
          }
        }
      }
      
      // Merge the documents
      tempFileStream = OBFileUtil
          .createFileInTempFolder(newDocumentBean.getFilename() + "_split", ".tmp");
      fileOutputStream = new FileOutputStream(tempFileStream);
      ut.setDestinationStream(fileOutputStream);
      ut.mergeDocuments(null);
      
      // Save the merged file into the dms
      fileOutputStream.close();
      fileinputStream = new FileInputStream(tempFileStream);
      DocumentFileInfo newDocumentFileInfo = new DocumentFileInfo(newDocumentBean.getFilename(),
          tempFileStream.length());
      newDocumentFileInfo.setContentType(oldContentType);
      String newSavedDocumentFileID = documentFileDao.save(newDocumentFileInfo, fileinputStream);
      
      // Close file input stream
      fileinputStream.close();
      
      // Delete temporary file
      tempFileStream.delete();
      
      // Attach the new document file to the document bean
      newDocumentBean.setFileId(newSavedDocumentFileID);
      
      // Set nb pages
      newDocumentBean.setNbPage(pageCounter - 1);
      newRdocument.setNbPage(pageCounter - 1);
      
      // Set the new detection document
      newDocumentBean.setRdocument(newRdocument);
      
      // Save the new document into the dao
      documentBeanDao.save(newDocumentBean);
      
      // Attach also document images to the new pdf document
      int nbPage = 0;
      // Images are renumbered from 0 in merge order. Missing images were skipped earlier, so the
      // numbering can drift out of line with the OCR offsets.
      for (DocumentFile pageImage : documentImages) {
        DocumentFileInfo newDocumentImageInfo = new DocumentFileInfo(pageImage.getFilename(),
            pageImage.getFileSize());
        newDocumentImageInfo.setContentType(pageImage.getContentType());

        documentImageDao.save(newDocumentImageInfo, pageImage.getContent(),
            newSavedDocumentFileID,
            nbPage);
        nbPage++;
      }

      // Delete the merged documents
      for (DocumentBean docBean : docBeans) {
        deleteDocumentBeanInBDDandDMS(docBean, true);
      }

      // Log the merge
      logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.create"), Log.ACTION.MERGE,
          Log.TOPIC.DOCUMENTS, newDocumentBean.getId(), "CAPTURE_SYSTEM"));

      // Reinterpret
      if (reinterpretMergedDocument) {
        ArrayList<DocumentBean> beanArrayList = new ArrayList<DocumentBean>();
        beanArrayList.add(newDocumentBean);
        reinterpretDocuments(beanArrayList);
      }
      
      return newDocumentBean.getId();
    } catch (Exception e) {
      if(fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException e1) {
          logger.error("Can not close fileOutputStream on document merge", e1);
        }
      }
      
      if(fileinputStream != null) {
        try {
          fileinputStream.close();
        } catch (IOException e1) {
          logger.error("Can not close fileinputStream on document merge", e1);
        }
      }
      
      if(tempFileStream != null && tempFileStream.exists()) {
        tempFileStream.delete();
      }
      
      logger.error("Error on document merge : " + e.getMessage() + "; with documents : " + String.join(",", idBeans), e);
    }

    return "";
  }

  /**
   * Delete the document into the DMS and the BDD
   *  @param docBean the given doc
   * @param pForceDelete true to force the deletion of the document in the DMS
   */
  public void deleteDocumentBeanInBDDandDMS(DocumentBean docBean, boolean pForceDelete) {
    
    // Remove document bean from the dms
    dmsService.deleteDocument(docBean, pForceDelete);

    deleteDocumentBeanInBDD(docBean);
  }

  public void deleteDocumentBeanInBDD(DocumentBean docBean) {
    // Remove document bean from the dao
    documentImageDao.removeByFileID(docBean.getFileId());
    documentFileDao.remove(docBean.getFileId());
    documentBeanDao.remove(docBean);
  }

  /**
   * Reinterpret document
   *
   * @param pDocumentID Document Id
   * @param pClientID Client Id
   *
   */
  public DocumentState reinterpretOneDocument(OBUser pUser, String pDocumentID, String pClientID,
      boolean pDoOnlyDocumentAlreadyOnReinterpretation, boolean pForceIndexInterpretation) throws OBException{
   
    if (pDocumentID == null || pDocumentID.isEmpty()) {
      return null;
    }
    
    // Get document bean
    DocumentBean bean = documentBeanDao.getById(pDocumentID);
    if (bean != null) {
      
      // If document is reinterpreted (or passed to reinterpreted
      // state)
      if ((bean.getState().equals(DocumentState.WORKFLOW_DONE)
          && !pDoOnlyDocumentAlreadyOnReinterpretation)
          || bean.getState().equals(DocumentState.REINTERPRETATION)) {
        
        // If the document contains one buyer
        Buyer buyer = bean.getBuyer();
        if (buyer != null) {
          bean.setState(DocumentState.REINTERPRETATION);
          
          // The bean is locked for the user both before and after interpretation. REINTERPRETATION
          // is set in memory only, and it is the state returned when interpretation does not
          // change it.
          workflowFacade.lockForUser(bean.getId(), pUser, pClientID, false);
          
          interpretWorkflow.interpretDocument(bean, pForceIndexInterpretation);
          
          workflowFacade.lockForUser(bean.getId(), pUser, pClientID, false);
          
        }

        // Log the reinterpretation
        logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document"
            + ".reinterprete"), Log.ACTION.REINTERPRET, Log.TOPIC.DOCUMENTS, bean.getId(), pUser.getLogin()));
        
      }
      return bean.getState();
    }
    return null;
  }
}
