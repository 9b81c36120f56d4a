/*
 * Serves the HTTP endpoints for captured documents. It covers page images and source files, text
 * search and zone extraction, page rotation and OCR regeneration, priority upload, deletion, split
 * and merge, reinterpretation, one-click validation, export, error documents and duplicate lookup.
 * Each action first checks its input, which is a JSON body, a multipart form or route parameters,
 * and answers 400 when a required piece is absent. It then hands the work to the injected DAOs and
 * services and wraps their answer as JSON, raw bytes or plain text. Actions that need the caller
 * read it from the request attributes under OBAttrs.USER.
 */
package controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.APPLICATION_PART;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.thumbnail.ThumbnailService;
import com.drarotro.easycapture.observices.DocumentEditionService;
import com.drarotro.easycapture.observices.DocumentErrorService;
import com.drarotro.easycapture.observices.DocumentService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;
import controllers.authentication.OBAttrs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;

import play.Logger;
import play.libs.Files;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

import src.console.AkkaRunner.AppAkkaRunner;

/**
 * One instance serves every request concurrently; every field is a final injected collaborator, so
 * no per-request data is kept on the controller.
 */
@Singleton
public class WSDocuments extends Controller {

	private final static Logger.ALogger logger = Logger.of(WSDocuments.class);

	/**
	 * Name of the multipart form field that carries the buyer id in sendDocumentInPriority; only
	 * its first value is read.
	 */
	private final static String BUYER_FORM_KEY = "buyer";

	/**
	 * dao loads document bean metadata, fsdao the stored source file and temporary PDF copies, and
	 * imgdao the per-page PNG images keyed by file id and page number.
	 */
	private final DocumentBeanDao dao;
	private final DocumentFileDao fsdao;
	private final DocumentImageDao imgdao;
	private final DMSConfigDAO dmsConfigDAO;
	private final AppInformationDAO appInformationDAO;

	/**
	 * Configured from dmsConfigDAO on each page-image request before a page image is fetched from
	 * the DMS.
	 */
	private final IDMSService dmsService;
	private final LogService logService;
	private final DocumentEditionService documentEditionService;

	private final MessagesI18n messagesI18n;
	private final ThumbnailService thumbnailService;

	/**
	 * Receives files uploaded through sendDocumentInPriority together with the buyer they belong
	 * to.
	 */
	private final AppAkkaRunner appAkkaRunner;

	private final DocumentErrorService documentErrorService;

	private final BuyerService buyerService;

	private final DocumentBeanService documentBeanService;
	private final DocumentService documentService;

	/**
	 * Guice supplies every collaborator; the constructor only stores them, so building the
	 * controller triggers no I/O.
	 */
	@Inject
	public WSDocuments(DocumentFileDao fsdao, DocumentBeanDao dao, DocumentImageDao imgdao, DocumentEditionService documentEditionService, LogService logService,
					   DMSConfigDAO dmsConfigDAO, AppInformationDAO appInformationDAO, IDMSService dmsService, MessagesI18n pMessagesI18n, ThumbnailService pThumbnail,
					   AppAkkaRunner appAkkaRunner, DocumentErrorService pDocumentErrorService, BuyerService pBuyerService,
					   DocumentBeanService pDocumentBeanService, DocumentService pDocumentService) {
		this.fsdao = fsdao;
		this.logService = logService;
		this.documentEditionService = documentEditionService;
		this.dao = dao;
		this.imgdao = imgdao;
		this.dmsService = dmsService;
		this.dmsConfigDAO = dmsConfigDAO;
		this.appInformationDAO = appInformationDAO;
		this.messagesI18n = pMessagesI18n;
		this.thumbnailService = pThumbnail;
		this.appAkkaRunner = appAkkaRunner;
		this.documentErrorService = pDocumentErrorService;
		this.buyerService = pBuyerService;
		this.documentBeanService = pDocumentBeanService;
		this.documentService = pDocumentService;
	}

	/**
	 * Rotate a page of a document image
	 *
	 * @param request JSON data with fields idDocument and rotations.
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result rotateDocumentPage(final Http.Request request) throws Exception {
		// asJson yields null when the body is not JSON, which is why that case is tested before
		// any field lookup.
		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		} else if (json.get("idDocument") == null || json.get("idDocument").asText().isEmpty()) {
			return badRequest("Missing parameter [idDocument]");
		} else if (json.get("rotations") == null || json.get("rotations").toString().equals("")) {
			return badRequest("Missing parameter [rotations]");
		} else {
			String idDocument = json.get("idDocument").textValue();

			// Retrieve Map<Page, Rotation> from JSON
			ObjectMapper objectMapper = new ObjectMapper();
			// The rotations node is written back to text and read as a map from page to rotation;
			// Jackson turns JSON object keys such as "2" into Integer, so {"2": 90, "3": 180}
			// becomes {2=90, 3=180}. A non-numeric key or value throws, and the exception leaves
			// the method because it declares throws Exception.
			HashMap<Integer, Integer> rotations = objectMapper.readValue(json.get("rotations").toString(),new TypeReference<HashMap<Integer, Integer>>(){});

			// rotatePDFPage reports success as a boolean; false is turned into a 500 naming the
			// document.
			if (documentEditionService.rotatePDFPage(idDocument, rotations)) {
				return ok();
			} else {
				return internalServerError("Impossible to rotate document bean: " + idDocument);
			}
		}
	}

	/**
	 * Regenerate OCR on given page of document
	 *
	 * @param idDocument the document
	 * @param page       the page to regenerate the OCR
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result regenerateOCRPage(String idDocument, int page) {
		// regenerateOCR returns a success flag for the single page; a failure becomes a 500 naming
		// both page and document.
		if (documentEditionService.regenerateOCR(idDocument, page)) {
			return ok();
		} else {
			return internalServerError("Impossible to regenerate OCR page: " + page + " of document bean: " + idDocument);
		}

	}

	/**
	 *
	 * @param id the id documentBean
	 * @param page the page of the document
	 * @return the image of a page
	 */
	@With(CheckAction.class)
	public Result getPngOfDocument(String id, String page) throws Exception {
		// The image is searched for in three places in order: the stored page image, the DMS copy
		// when the bean has a DMS output, then thumbnails regenerated from the temporary PDF.
		DocumentBean bean = this.dao.getByIdWithoutRPages(id);
		DocumentFile docFile = null;
		if(bean != null && bean.getId() != null){
			// Integer.parseInt throws NumberFormatException for a non-numeric page, and it is not
			// caught in this method.
			docFile = this.imgdao.getById(bean.getFileId(), Integer.parseInt(page));

			//get the png from the DMS
			if((docFile == null || docFile.getContent() == null) && bean.getDocumentOutputs().getDMSOutput() != null){
				DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();
				// initDMSConfig loads the currently stored DMS configuration into the service, and
				// getPageImg relies on it.
				dmsService.initDMSConfig(dmsConf);
				logger.info("Try to recreate thumbnails of fileID page "+page+" : " + bean.getFileId()+" from DMS Storage id "+bean.getDocumentOutputs().getDMSOutput().getIdDMSDocument());
				docFile = this.dmsService.getPageImg(bean, page);
			}
		}

		// This fallback also runs after a DMS attempt that returned nothing, and for a bean whose
		// id is null, since only bean itself is tested here.
		if (bean != null && (docFile == null || docFile.getContent() == null)) {
			File pdf = fsdao.getTempFileById(bean.getFileId());
			if (pdf != null) {
				logger.info("Try to recreate thumbnails of fileID page "+page+" : " + bean.getFileId());
				// generatePreviews renders previews for bean.getNbPage() pages under the bean's
				// file id and reports whether the temporary PDF should be removed afterwards.
				boolean needDeleteFile = this.thumbnailService.generatePreviews(pdf, bean.getNbPage(), bean.getFileId());
				if(needDeleteFile && pdf.exists()){
					pdf.delete();
				}
			}
			// The page is read again after regeneration; when no temporary PDF was found this is
			// simply a second lookup of the same image.
			docFile = this.imgdao.getById(bean.getFileId(), Integer.parseInt(page));
		}

		// getContent may throw; that case is logged with the exception and answered with a 500.
		try {
			if (docFile != null && docFile.getContent() != null) {
				// The PNG is returned as an attachment named after the stored file name.
				return ok(docFile.getContent()).as("image/png").withHeader("Content-disposition", "attachment; filename=" + docFile.getFilename());
			} else {
				logger.error("Can't get the file of the document: " + id + " in the database");
			}
		} catch (Exception e) {
			logger.error("Can't get the file of the document: " + id + " in the database", e);
			return internalServerError("can't serve file of document " + id);
		}

		// Reached when none of the three sources produced content.
		return internalServerError("can't serve file of document " + id);
	}

	/**
	 * Send a document with priority
	 *
	 * @param request the request
	 * @return ok() or bad request
	 */
	@With(BasicAuthenticationAction.class)
	public Result sendDocumentInPriority(final Http.Request request) {
		Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
		// At least one uploaded file part is required before the buyer is examined.
		if (body.getFiles() == null || body.getFiles().size() == 0) {
			return badRequest("Missing at least one file in request");
		}
		// asFormUrlEncoded maps each field name to an array of values; the buyer field must be
		// present with a non-null array.
		if (body.asFormUrlEncoded() == null || !body.asFormUrlEncoded().containsKey(BUYER_FORM_KEY) || body.asFormUrlEncoded().get(BUYER_FORM_KEY) == null) {
			return badRequest("Missing [" + BUYER_FORM_KEY + "] parameter");
		}
		String buyerID = body.asFormUrlEncoded().get(BUYER_FORM_KEY)[0];
		// An empty id and the literal value "CAPTURE_GENERIC_CONSTANT" are both refused as buyer
		// ids.
		if (buyerID == null || buyerID.isEmpty() || "CAPTURE_GENERIC_CONSTANT".equals(buyerID)) {
			return badRequest("Invalid Buyer ID");
		}
		// The buyer must resolve to an existing record; an unknown id gets the same 400 as a
		// malformed one.
		Buyer buyer = this.buyerService.getBuyerByID(buyerID);
		if (buyer == null) {
			return badRequest("Invalid Buyer ID");
		}

		for (Http.MultipartFormData.FilePart<Files.TemporaryFile> file : body.getFiles()) {
			// Parts without a temporary file reference are skipped silently.
			if (file.getRef() != null) {
				// The client name is cut to its last path element, and empty, "." and ".." are
				// refused so the new path cannot name the upload directory itself or its parent.
				// Files earlier in the loop have already been queued when a later name is refused.
				String fileName = baseName(file.getFilename());
				if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
					return badRequest("Invalid file name");
				}
				// The upload is copied beside its temporary file under the client's name, so the
				// queued file carries that name.
				File newName = new File(file.getRef().path().getParent() + "/" + fileName);
				file.getRef().copyTo(newName);
				// Each file is queued separately with a DirectUploadInputWay built from the
				// buyer's id and name.
				this.appAkkaRunner.sendPriorDocuments(newName, newName.getName(), new DirectUploadInputWay(buyer.getId(), buyer.getName()));
			}
		}

		return ok();
	}

	/**
	 * Keep only the last element of a client supplied file name
	 *
	 * @param filename the file name sent by the client
	 * @return the name without any directory part
	 */
	private static String baseName(String filename) {
		// A null name becomes an empty string, which the caller then refuses.
		if (filename == null) {
			return "";
		}
		// The later of the last '/' and the last '\\' marks the cut, so both separator styles
		// work: "C:\\scans/a\\inv.pdf" has '/' at 8 and '\\' at 10, giving "inv.pdf". With no
		// separator both are -1 and the whole name is kept, while "dir/" yields "".
		return filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
	}

	/**
	 * Return a pdf file from database
	 *
	 * @param id the id documentBean
	 * @return the pdf file
	 */
	@With(CheckAction.class)
	public Result getSourceFile(String id) {
		DocumentBean bean = this.dao.getByIdWithoutRPages(id);
		DocumentFile docFile = null;
		if (bean != null && bean.getId() != null) {
			// The source file is looked up through the bean's file id, so an unknown document id
			// leaves docFile null.
			docFile = this.fsdao.getById(bean.getFileId());
		}

		if (docFile != null) {
			try {
				// The stored content type and file name are used for the response, which is sent
				// as an attachment.
				return ok(docFile.getContent()).as(docFile.getContentType()).withHeader("Content-disposition", "attachment; filename=" + docFile.getFilename());
			} catch (IOException e) {
				// A failure to read the content falls through to the shared 500 below.
				logger.error("Can't get the content of the database file " + docFile.getId() + " (" + docFile.getFilename() + ")", e);
			}
		} else {
			logger.error("Can't get the file of the document: " + id + " in the database");
		}
		return internalServerError("can't serve file of document " + id);
	}

	/**
	 * Get text on area/zone document
	 *
	 * @param id the idDocumentBean
	 * @param page the page
	 * @param area the area
	 * @return the text of the area
	 */
	@With(CheckAction.class)
	public Result getTextOfAreaFromDocument(String id, String page, String area) {
		// The area must hold at least four comma-separated numbers, passed in order to the
		// Rectangle constructor, for example "10.5,20,100,50". Fewer parts throw
		// ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException;
		// neither is caught here.
		String[] values = area.split(",");
		return ok(this.documentService.getTextFromZone(id, Integer.parseInt(page), new Rectangle(Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2]), Double.parseDouble(values[3]))));
	}

	/**
	 *
	 * @param request the request
	 * @return result of API
	 */
	@With(CheckAction.class)
	public Result searchTextInDocument(final Http.Request request) {
		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		} else if (json.get("idDocument") == null || json.get("idDocument").asText().isEmpty()) {
			return badRequest("Missing parameter [idDocument]");
		} else if (json.get("search") == null || json.get("search").asText().isEmpty()) {
			return badRequest("Missing parameter [search]");
		} else {
			String id = json.get("idDocument").textValue();
			String pText = json.get("search").textValue();
			// Whatever searchTextOnDocument finds is serialised to JSON as is.
			return ok(Json.toJson(this.documentService.searchTextOnDocument(id, pText)));
		}
	}

	/**
	 * Search a text on all documents
	 *
	 * @param buyer the current buyer selected
	 * @param state the state of the document
	 * @param pText i.e the text to search
	 * @param source the source
	 * @return the search results as JSON
	 */
	@With(BasicAuthenticationAction.class)
	public Result searchTextOnAllDocument(final Http.Request request, String buyer, String pDocumentType, String state, String pText, String source) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		// The search text must be non-empty and an authenticated user must be attached to the
		// request.
		if (user == null || pText == null || pText.isEmpty()) {
			return badRequest("Invalid parameter");
		} else {
			// The source parameter is mapped to a USER_DISPLAY, and the request is refused with
			// 403 when that display is not open to this user.
			USER_DISPLAY userDisplay = USER_DISPLAY.getValueFromWS(source);
			if (!userDisplay.isAccessibleFrom(user)) {
				return forbidden("You can not access to this document source : " + userDisplay);
			}

			return ok(Json.toJson(this.documentService.searchTextOnAllDocument(user, buyer, pDocumentType, state, pText, userDisplay)));
		}
	}

	/**
	 * Delete a document
	 *
	 * @param request the request
	 * @param id the id of the bean
	 * @return "OK" if the document was deleted, "KO" otherwise
	 */
	@With(BasicAuthenticationAction.class)
	public Result deleteInvoice(final Http.Request request, String id) {
		DocumentBean bean = this.dao.getByIdWithoutRPages(id);
		// Locked beans and unknown ids are not deleted and answer "KO".
		if (bean != null && !bean.isLocked()) {
			this.documentEditionService.deleteDocumentBeanInBDDandDMS(bean, false);
			OBUser user = request.attrs().get(OBAttrs.USER);
			// The deletion is logged with the bean's file name and the caller's login before the
			// outcome is checked.
			this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.document.delete") + " " + bean.getFilename(), Log.ACTION.DELETE, Log.TOPIC.DOCUMENTS, bean.getId(), user.getLogin()));
			// Success is judged by reading the bean again: "OK" only when it can no longer be
			// found. Both answers use status 200, so clients must read the body.
			return this.dao.getByIdWithoutRPages(id) == null ? ok("OK") : ok("KO");
		} else {
			return ok("KO");
		}
	}

	/**
	 * @return a JSON of DocIndexType
	 */
	@With(BasicAuthenticationAction.class)
	public Result getDocIndexType() {
		// Serialises the list returned by DocIndexType.getRealTypes.
		return ok(Json.toJson(DocIndexType.getRealTypes()));
	}

	/**
	 * @return a JSON of LIMIT_POSITION
	 */
	@With(BasicAuthenticationAction.class)
	public Result getLimitPosition() {
		// Serialises every constant of the LIMIT_POSITION enum.
		return ok(Json.toJson(DocIndexExtractorImpl.LIMIT_POSITION.values()));
	}

	/**
	 * Launch the reinterpretation of documents in background
	 *
	 * @param request JSON data with fields buyer, thirdPart, typeID, context and optional parentTemplateID, reinterpretEmptyThirdPart
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result reinterpretDocument(final Http.Request request) {
		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		} else if (json.get("buyer") == null || json.get("buyer").asText().isEmpty()) {
			return badRequest("Missing parameter [buyer]");
		} else if (json.get("thirdPart") == null) {
			return badRequest("Missing parameter [thirdPart]");
		} else if (json.get("context") == null) {
			return badRequest("Missing parameter [context]");
		} else if (json.get("typeID") == null) {
			return badRequest("Missing parameter [typeID]");
		} else {
			String pBuyer = json.get("buyer").textValue();
			String pThirdPart = json.get("thirdPart").textValue();
			String pTypeID = json.get("typeID").textValue();
			String pParentTemplateID = null;
			// context is bound to the APPLICATION_PART enum; the request is refused unless
			// application information exists and allows reinterpretation from that context.
			APPLICATION_PART context = Json.fromJson(json.get("context"), APPLICATION_PART.class);
			AppInformation appInformation = appInformationDAO.getAppInformation();
			if (appInformation == null || context == null || !appInformation.canReinterpretFromContext(context)) {
				return forbidden("Can't reinterpret document for context: " + (context == null ? null : context.name()));
			}

			if (json.get("parentTemplateID") != null) {
				pParentTemplateID = json.get("parentTemplateID").textValue();
			}

			// Both optional fields keep their defaults, null and false, when absent from the body.
			boolean reinterpretEmptyThirdPart = false;
			if (json.get("reinterpretEmptyThirdPart") != null) {
				reinterpretEmptyThirdPart = json.get("reinterpretEmptyThirdPart").asBoolean();
			}

			// The work runs in the background; the boolean only says whether it was launched, and
			// false becomes a 500 naming buyer and third party.
			boolean reinterpretLaunched = this.documentService.reinterpretDocumentsInBackground(pBuyer, pThirdPart, pParentTemplateID, reinterpretEmptyThirdPart, pTypeID);
			if (reinterpretLaunched) {
				return ok("Reinterpretation launched");
			} else {
				return internalServerError("Can't get document to reinterpret based on BuyerId: " + pBuyer + " and ThirdPartId: " + pThirdPart);
			}
		}
	}

	/**
	 * Reinterpret one document
	 *
	 * @param request JSON data with fields idDocument, userID and optional doOnlyDocumentAlreadyOnReinterpretation, forceInterpretation
	 * @return a JSON result {DocumentState}
	 */
	@With(BasicAuthenticationAction.class)
	public Result reinterpretOneDocument(final Http.Request request) throws OBException {
		// Both flags default to false and are replaced only when the body contains them.
		boolean doOnlyDocumentAlreadyOnReinterpretation = false;
		boolean forceInterpretation = false;
		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		} else if (json.get("idDocument") == null || json.get("idDocument").asText().isEmpty()) {
			return badRequest("Missing parameter [idDocument]");
		} else if (json.get("userID") == null || json.get("userID").asText().isEmpty()) {
			return badRequest("Missing parameter [userID]");
		} else {
			String pId = json.get("idDocument").textValue();
			// The body's userID is passed along with the authenticated user as a separate value.
			String clientID = json.get("userID").textValue();
			OBUser user = request.attrs().get(OBAttrs.USER);
			if (json.get("doOnlyDocumentAlreadyOnReinterpretation") != null) {
				doOnlyDocumentAlreadyOnReinterpretation = json.get("doOnlyDocumentAlreadyOnReinterpretation").asBoolean();
			}

			if (json.get("forceInterpretation") != null) {
				forceInterpretation = json.get("forceInterpretation").asBoolean();
			}

			HashMap<String, String> response = new HashMap<>();

			// The service returns the document's resulting state, sent back as {"DocumentState":
			// name}; null becomes a 400.
			DocumentState documentState = this.documentEditionService.reinterpretOneDocument(user, pId, clientID, doOnlyDocumentAlreadyOnReinterpretation, forceInterpretation);
			if (documentState != null) {
				response.put("DocumentState", documentState.name());
				return ok(Json.toJson(response));
			} else {
				return badRequest("can't reinterpret with id: " + pId);
			}
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result split(final Http.Request request) {
		String pIdBean = Json.fromJson(request.body().asJson().get("idBean"), String.class);
		String[][] pPageCouple = Json.fromJson(request.body().asJson().get("pageCouple"), String[][].class);
		Boolean reinterpretMergedDocument = Json.fromJson(request.body().asJson().get("reinterpretMergedDocument"), Boolean.class);

		// reinterpretMergedDocument is checked first, then idBean, then a non-empty pageCouple
		// array of string arrays.
		if (reinterpretMergedDocument == null) {
			return badRequest("Missing parameter [reinterpretMergedDocument]");
		} else if (pIdBean == null || pIdBean.isEmpty()) {
			return badRequest("Missing parameter [idBean]");
		} else if (pPageCouple == null || pPageCouple.length == 0) {
			return badRequest("Missing parameter [pageCouple]");
		} else {
			try {
				// splitPDF returns the ids of the new documents; a null or empty list becomes a
				// 500, and any exception is logged and answered with a 500.
				List<String> newDocuments = this.documentEditionService.splitPDF(pIdBean, pPageCouple, reinterpretMergedDocument);
				if (newDocuments == null || newDocuments.isEmpty()) {
					return internalServerError("Can't Split PDF");
				}
				OBUser user = request.attrs().get(OBAttrs.USER);
				// The split is logged against the source bean only after it succeeded.
				this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.document.split"), Log.ACTION.SPLIT, Log.TOPIC.DOCUMENTS, pIdBean, user.getLogin()));
				return ok(Json.toJson(newDocuments));
			} catch (Exception e) {
				logger.error("Something went wrong when splitting pdf", e);
				return internalServerError("Something went wrong when splitting pdf");
			}
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result merge(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		String[] idBeansNode = Json.fromJson(parameterBody.get("idBeans"), String[].class);
		// A merge needs at least two ids; a single id is answered as a missing parameter.
		if (idBeansNode == null || idBeansNode.length <= 1) {
			return badRequest("Missing parameter [idBeans]");
		} else {
			Boolean reinterpretMergedDocument = Json.fromJson(parameterBody.get("reinterpretMergedDocument"), Boolean.class);
			if (reinterpretMergedDocument == null) {
				return badRequest("Missing parameter [reinterpretMergedDocument]");
			} else {
				try {
					OBUser user = request.attrs().get(OBAttrs.USER);
					// mergePDF returns the id of the resulting document; null or empty means
					// failure.
					String resultingDocument = this.documentEditionService.mergePDF(Arrays.asList(idBeansNode), reinterpretMergedDocument);
					if (resultingDocument != null && !resultingDocument.isEmpty()) {
						// The log target joins the source ids with ";", so ["a","b"] is logged as
						// "a;b".
						this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.document.merge"), Log.ACTION.MERGE, Log.TOPIC.DOCUMENTS, String.join(";", idBeansNode), user.getLogin()));
						return ok(resultingDocument);
					} else {
						return internalServerError("Can't merge PDF");
					}
				} catch (Exception e) {
					logger.error("Something went wrong when merging pdf", e);
					return internalServerError("Something went wrong when merging pdf");
				}
			}
		}
	}

	/**
	 * Validate a list of document with one click
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result validateOneClicDocuments(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		String[] idBeansNode = Json.fromJson(parameterBody.get("idBeans"), String[].class);
		// One id is enough for one-click validation.
		if (idBeansNode == null || idBeansNode.length < 1) {
			return badRequest("Missing parameter [idBeans]");
		} else {
			OBUser user = request.attrs().get(OBAttrs.USER);
			// The service answers with one pair of DocumentState and string per processed
			// document, returned as a JSON list.
			List<OBPairValue<DocumentState, String>> validatedDocumentsBeanID = this.documentService.validateOneClicDocuments(idBeansNode, user);
			return ok(Json.toJson(validatedDocumentsBeanID));
		}
	}

	/**
	 * Export the given idBeans
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result folderExportDocuments(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);
		String[] idBeansToExport = Json.fromJson(parameterBody.get("idBeans"), String[].class);

		if (idBeansToExport == null || idBeansToExport.length == 0) {
			return badRequest("Missing parameter [idBeans]");
		} else {
			// exportDocuments gives nothing back, so the answer is 200 whenever ids were supplied.
			this.documentService.exportDocuments(idBeansToExport, user);
			return ok();
		}
	}

	/**
	 * Return documents that was not exported
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result getDocumentExportNotSend(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);

		String[] idBeansToExport = Json.fromJson(parameterBody.get("idBeans"), String[].class);
		if (idBeansToExport == null || idBeansToExport.length == 0) {
			return badRequest("Missing parameter [idBeans]");
		} else {
			// The documents not yet sent are converted to DocumentInformation for this user before
			// serialisation.
			Iterable<DocumentBean> docs = this.documentService.getDocumentExportNotSend(idBeansToExport);
			return ok(Json.toJson(this.documentService.documentsBeanToDocumentInformation(docs, user)));
		}
	}

	/**
	 * Check accounting export
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result checkAccountingExport(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		String[] idBeanToCheck = Json.fromJson(parameterBody.get("idBeans"), String[].class);
		if (idBeanToCheck == null || idBeanToCheck.length == 0) {
			return badRequest("Missing parameter [idBeans]");
		} else {
			// The check result from the service is returned as JSON unchanged.
			return ok(Json.toJson(this.documentService.checkAccountingExport(idBeanToCheck)));
		}
	}

	/**
	 * Get all documents in error
	 *
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result getDocumentInError() {
		// Lists every document the error service reports as in error.
		return ok(Json.toJson(this.documentErrorService.getDocumentInError()));
	}

	/**
	 * Download document in error
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result downloadErrorDocuments(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		// A single DocumentInformation is read from the "document" field.
		DocumentInformation docsInfos = Json.fromJson(parameterBody.get("document"), DocumentInformation.class);
		if (docsInfos == null) {
			return badRequest("Missing parameter [document]");
		} else {
			DocumentFile docFile = this.documentErrorService.downloadErrorDocuments(docsInfos);
			if (docFile != null) {
				try {
					// The file name appears in Content-disposition and again in a separate
					// Filename header.
					return ok(docFile.getContent()).as(docFile.getContentType()).withHeader("Content-disposition", "attachment; filename=" + docFile.getFilename())
							.withHeader("Filename", docFile.getFilename());
				} catch (IOException e) {
					logger.error("Can't get the content of the database file " + docFile.getId() + " (" + docFile.getFilename() + ")", e);
				}
			}
			// Reached both when the service found no file and when its content could not be read;
			// both cases answer 400.
			logger.error("Can't get the file of the document: " + docsInfos.getID() + " in the database");
			return badRequest("Can't get the file of the document: " + docsInfos.getID() + " in the database");
		}
	}

	/**
	 * Reinterpret documents in error
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result reinterpretErrorDocuments(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		// Error documents to reinterpret are read from the "documents" field.
		DocumentInformation[] docsInfos = Json.fromJson(parameterBody.get("documents"), DocumentInformation[].class);
		if (docsInfos == null || docsInfos.length == 0) {
			return badRequest("Missing parameter [documents]");
		} else {
			// The reinterpretation call gives nothing back, so any non-empty list answers 200.
			this.documentErrorService.reinterpretErrorDocument(Arrays.asList(docsInfos));
			return ok();
		}
	}

	/**
	 * Delete documents in error
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result deleteErrorDocuments(final Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		// Deletion reads its list from "docs", not from "documents" as reinterpretation does.
		DocumentInformation[] docsInfos = Json.fromJson(parameterBody.get("docs"), DocumentInformation[].class);
		if (docsInfos == null || docsInfos.length == 0) {
			return badRequest("Missing parameter [docs]");
		} else {
			// The service's boolean is returned as the text "true" or "false".
			return ok(Boolean.toString(this.documentErrorService.deleteErrorDocuments(Arrays.asList(docsInfos))));
		}
	}

	/**
	 * get all duplicated documents : documents have same indexes than FlatDocumentIndexes
	 *
	 * @param request the request
	 * @return the result of API
	 */
	@With(BasicAuthenticationAction.class)
	public Result getDuplicatedDocuments(final Http.Request request) {
		JsonNode json = request.body().asJson();
		if (json == null) {
			// Only the presence of the four fields is checked, not that they are non-empty;
			// parentTemplateID is optional and defaults to null.
			return badRequest("Expecting Json data");
		} else if (json.get("buyer") == null){
			return badRequest("Missing parameter [buyer]");
		} else if (json.get("thirdPart") == null){
			return badRequest("Missing parameter [thirdPart]");
		} else if (json.get("documentBeanID") == null){
			return badRequest("Missing parameter [documentBeanID]");
		} else if (json.get("flatDocumentIndexes") == null){
			return badRequest("Missing parameter [flatDocumentIndexes]");
		}

		String pBuyer = json.get("buyer").textValue();
		String pThirdPart = json.get("thirdPart").textValue();
		String pDocumentBeanID = json.get("documentBeanID").textValue();
		String pParentTemplateID = null;
		if (json.get("parentTemplateID") != null) {
			pParentTemplateID = json.get("parentTemplateID").textValue();
		}
		FlatDocumentIndexes pFlatDocumentIndexes = Json.fromJson(json.get("flatDocumentIndexes"), FlatDocumentIndexes.class);
		// formatIndexes is applied in place to the bound indexes before the lookup, so the service
		// receives the formatted values.
		pFlatDocumentIndexes.formatIndexes();

		// Documents are matched by buyer, third party, optional parent template and the given
		// indexes, with the requesting bean's id also passed in, and the matches are returned as
		// JSON.
		return ok(Json.toJson(this.documentBeanService.getDuplicatedDocuments(pDocumentBeanID, pParentTemplateID, pBuyer, pThirdPart, pFlatDocumentIndexes)));
	}
}
