/*
 * Talks to the document-management server over HTTP with JSON bodies and maps its answers onto the
 * capture model. Each remote call goes through send, which takes the configuration (held in a
 * volatile field and loaded lazily from the DAO), builds the URL and authentication headers, and
 * wraps the status and bytes in an Answer. read and readList then turn JSON into model objects and
 * drop entries that don't map. Network and I/O failures inside send become status -1, whose json()
 * is a missing node, so list methods return empty lists and lookups return null. Type setup,
 * upload, deletion and index refresh combine these calls with the stored configuration and the
 * document DAOs.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.common.utils.DateUtil;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.common.utils.PDFUtils;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnectionType;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataBind;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.output.dms.workflow.TaskStatus;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;

import play.Logger;

/**
 * Client of the DMS over HTTP and JSON, at protocol + address + port of the configuration in use (the one given by
 * initDMSConfig, else the stored one). Every call carries the API key (header X-API-Key) or the login (basic
 * authentication); the calls made for a DMS user carry its DMS id (header X-DMS-User). One instance serves the whole
 * program, whether it is injected as IDMSService or as DMSService.
 */
@Singleton
public class DMSService implements IDMSService {

	private static final Logger.ALogger logger = Logger.of(DMSService.class);
	/**
	 * Unknown properties are ignored, so DMS answers that carry extra fields still map onto the
	 * model classes; the one mapper is shared by all threads once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	static final String USER_HEADER = "X-DMS-User";
	static final String KEY_HEADER = "X-API-Key";
	static final String PROCESS_FOLDER = "process";
	static final String ERROR_FOLDER = "error";
	private static final String THIRDPART_INDEX = "THIRDPART_INDEX";
	/**
	 * Only reported to callers through getMaxItemsBulkOperation.
	 */
	private static final int MAX_ITEMS_BULK = 100;
	/**
	 * Limit on the whole exchange of one request, on top of the 5 second connect timeout of the
	 * client.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);
	/**
	 * The greedy first group takes everything up to the last underscore followed by digits:
	 * "amount_1_2" gives "amount_1" and "2".
	 */
	private static final Pattern UNIT = Pattern.compile("(.+)_(\\d+)");

	private final DMSConfigDAO dmsConfigDAO;
	private final DocumentBeanDao documentBeanDao;
	private final DocumentFileDao documentFileDao;
	/**
	 * Pattern of dates as the DMS holds them, read once at construction; toCaptureDate parses with
	 * it.
	 */
	private final String dateFormatDMS;
	/**
	 * One client for every call, kept on HTTP/1.1; the JDK client may be shared across threads.
	 */
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
	/**
	 * Null until initDMSConfig sets it or config() loads it; volatile so a configuration set on
	 * one thread is seen by calls on others.
	 */
	private volatile DMSConfig config;

	@Inject
	public DMSService(DMSConfigDAO dmsConfigDAO, DocumentBeanDao documentBeanDao, DocumentFileDao documentFileDao, IOBConfiguration configuration) {
		this.dmsConfigDAO = dmsConfigDAO;
		this.documentBeanDao = documentBeanDao;
		this.documentFileDao = documentFileDao;
		this.dateFormatDMS = configuration.getString("tools.dms.format.date.captureToDMS", "MM/dd/yyyy");
	}

	/** An answer of the DMS; status -1 when it could not be reached. */
	private static final class Answer {
		final int status;
		final byte[] body;

		Answer(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		/**
		 * Only 2xx counts; -1 and redirects fail, since the JDK client doesn't follow redirects by
		 * default.
		 */
		boolean ok() {
			return status >= 200 && status < 300;
		}

		JsonNode json() {
			try {
				// Anything but a non-empty 2xx body gives a missing node, on which path() stays
				// missing, asText(null) gives null, size() is 0 and forEach does nothing, so
				// callers chain lookups with no null checks.
				return ok() && body != null && body.length > 0 ? MAPPER.readTree(body) : MAPPER.missingNode();
			} catch (IOException e) {
				logger.error("Unreadable DMS answer", e);
				return MAPPER.missingNode();
			}
		}
	}

	// ------------------------------------------------------------------ configuration

	@Override
	public void initDMSConfig(DMSConfig config) {
		// Null is accepted: config() then reads the stored configuration at the next call.
		this.config = config;
	}

	@Override
	public DMSConfig getDBDMSConfig() {
		return dmsConfigDAO.getDMSConfig();
	}

	@Override
	public void saveDMSConfig(DMSConfig config, boolean apply) {
		// Stored first, so the configuration in use is only switched once it has been saved.
		dmsConfigDAO.save(config);
		if (apply) {
			initDMSConfig(config);
		}
	}

	@Override
	public int getMaxItemsBulkOperation() {
		return MAX_ITEMS_BULK;
	}

	@Override
	public boolean refreshDocumentIndexFromDMS() {
		return true;
	}

	/**
	 * When the DAO returns null the field stays null and the DAO is asked again at the next call.
	 */
	private DMSConfig config() {
		DMSConfig c = config;
		if (c == null) {
			c = dmsConfigDAO.getDMSConfig();
			config = c;
		}
		return c;
	}

	private static String baseUrl(DMSConfig c) {
		String protocol = c.getProtocol() == null || c.getProtocol().isEmpty() ? "http://" : c.getProtocol();
		if (!protocol.contains("://")) {
			protocol += "://";
		}
		String port = c.getPort() == null || c.getPort().trim().isEmpty() ? "" : ":" + c.getPort().trim();
		// The address must be non-null; send checks that before calling.
		return protocol + c.getAddress().trim() + port;
	}

	private static String enc(String segment) {
		// URLEncoder writes a space as '+', which a path would keep literally, so it is turned
		// into %20: "a b/c" becomes "a%20b%2Fc"; null becomes an empty segment.
		return URLEncoder.encode(segment == null ? "" : segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** One call to the DMS; the body, when given, is sent as JSON. */
	private Answer send(String method, String path, Object body, OBUser user) {
		DMSConfig c = config();
		// Without an address nothing is sent and the caller sees the same -1 as for an unreachable
		// server.
		if (c == null || c.getAddress() == null || c.getAddress().trim().isEmpty()) {
			logger.warn("DMS not configured: " + method + " " + path + " not sent");
			return new Answer(-1, null);
		}
		try {
			// URI.create throws IllegalArgumentException on a malformed address and
			// writeValueAsBytes throws an IOException subtype; both are caught below.
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl(c) + path)).timeout(TIMEOUT)
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
			if (body != null) {
				request.header("Content-Type", "application/json");
			}
			// Basic authentication only when the type is Login and a login is set; otherwise the
			// API key when there is one; with neither, no authentication header is sent.
			if (c.getDmsConnectionType() == DMSConnectionType.Login && c.getLogin() != null) {
				String pair = c.getLogin() + ":" + (c.getPassword() == null ? "" : c.getPassword());
				request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
			} else if (c.getApiKey() != null) {
				request.header(KEY_HEADER, c.getApiKey());
			}
			// Only a DMSUser with a DMS id adds the user header; null or plain OBUser callers are
			// sent without it.
			if (user instanceof DMSUser && ((DMSUser) user).getIdDMSUser() != null) {
				request.header(USER_HEADER, ((DMSUser) user).getIdDMSUser());
			}
			HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			// Statuses of 300 and up are logged yet still returned, so each caller decides through
			// ok() or the raw status.
			if (response.statusCode() >= 300) {
				logger.warn("DMS answered " + response.statusCode() + " to " + method + " " + path);
			}
			return new Answer(response.statusCode(), response.body());
		} catch (IOException | IllegalArgumentException e) {
			logger.error("DMS call " + method + " " + path + " failed: " + e);
			return new Answer(-1, null);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the calling thread can still see it after the -1
			// answer.
			Thread.currentThread().interrupt();
			return new Answer(-1, null);
		}
	}

	private static <T> T read(JsonNode node, Class<T> type) {
		try {
			// Arrays, text and missing nodes give null, as do objects Jackson can't map (logged).
			return node == null || !node.isObject() ? null : MAPPER.treeToValue(node, type);
		} catch (IOException e) {
			logger.error("Unreadable DMS " + type.getSimpleName(), e);
			return null;
		}
	}

	private static <T> List<T> readList(JsonNode node, Class<T> type) {
		List<T> list = new ArrayList<>();
		// A missing node yields an empty list; array entries that are not objects or don't map are
		// dropped rather than failing the whole list.
		node.forEach(n -> {
			T t = read(n, type);
			if (t != null) {
				list.add(t);
			}
		});
		return list;
	}

	@Override
	public boolean checkConnexion() {
		// True only for a 2xx answer; no configuration or no answer gives false.
		return send("GET", "/ping", null, null).ok();
	}

	// ------------------------------------------------------------------ types

	@Override
	public List<DMSType> getDMSTypes() {
		return readList(send("GET", "/types", null, null).json(), DMSType.class);
	}

	@Override
	public DMSType getDMSType(String idType) {
		return read(send("GET", "/types/" + enc(idType), null, null).json(), DMSType.class);
	}

	@Override
	public DMSTypeBind createType(DMSTypeBind bind) {
		// No idType means a new type (POST); otherwise the existing type is renamed (PUT). Either
		// way the answer must carry idType, else null.
		boolean isNew = bind.getIdType() == null || bind.getIdType().isEmpty();
		ObjectNode body = MAPPER.createObjectNode().put("nameType", bind.getNameType());
		Answer answer = isNew ? send("POST", "/types", body, null) : send("PUT", "/types/" + enc(bind.getIdType()), body, null);
		String idType = answer.json().path("idType").asText(null);
		if (idType == null) {
			return null;
		}
		bind.setIdType(idType);
		// Only binds without a DMS id are created, in one call; the answer array is matched by
		// position, so with three binds of which two lack an id, two fields are posted and
		// created[0], created[1] fill them in that order.
		List<DMSMetadataBind> missing = bind.getMetadatas().stream().filter(m -> m.getIdDMSMetadata() == null || m.getIdDMSMetadata().isEmpty())
				.collect(Collectors.toList());
		if (!missing.isEmpty()) {
			JsonNode created = send("POST", "/types/" + enc(idType) + "/metadatas", fields(missing), null).json();
			if (created.size() != missing.size()) {
				// At this point the type exists on the DMS and the bind already holds its idType.
				return null;
			}
			for (int i = 0; i < missing.size(); i++) {
				missing.get(i).setIdDMSMetadata(created.get(i).path("idDMSMetadata").asText(null));
			}
		}
		return bind;
	}

	private static ArrayNode fields(List<DMSMetadataBind> metadatas) {
		ArrayNode fields = MAPPER.createArrayNode();
		// A field with no index type is sent as VARCHAR.
		metadatas.forEach(m -> fields.addObject().put("nameDMSMetadata", m.getNameDMSMetadata()).put("mandatory", m.getMandatory())
				.put("docIndexType", (m.getDocIndexType() == null ? DocIndexType.VARCHAR : m.getDocIndexType()).name()));
		return fields;
	}

	@Override
	public void pushMetadata(List<DocIndexExtractor> extractors, DMSTypeBind bind, ThirdPartType thirdPartType) throws IOException {
		List<DMSMetadataBind> news = new ArrayList<>();
		// Null extractors count as none, so only the third-part field can be added.
		for (DocIndexExtractor e : extractors == null ? new ArrayList<DocIndexExtractor>() : extractors) {
			SimpleDocIndexExtractor simple = e instanceof SimpleDocIndexExtractor ? (SimpleDocIndexExtractor) e : null;
			// Only SimpleDocIndexExtractor carries a type and a mandatory flag; TEXT, missing
			// types and other extractors all become non-mandatory VARCHAR fields.
			DocIndexType type = simple == null || simple.getDocIndexType() == null || simple.getDocIndexType() == DocIndexType.TEXT ? DocIndexType.VARCHAR
					: simple.getDocIndexType();
			// The field name falls back to the extractor id, which is also the capture field the
			// bind points to.
			news.add(metadataBind(e.getDocIndexName() != null ? e.getDocIndexName() : e.getId(), e.getId(), type, simple != null && simple.getIsMandatory()));
		}
		if (thirdPartType != null) {
			// The third part gets its own field, named after its type and bound to the fixed
			// capture field THIRDPART_INDEX.
			news.add(metadataBind(thirdPartType.getName(), THIRDPART_INDEX, DocIndexType.VARCHAR, false));
		}
		// Fields whose capture field is already bound are dropped, so pushing the same extractors
		// again sends nothing and returns at once.
		news.removeIf(n -> bind.getMetadatas().stream().anyMatch(m -> Objects.equals(m.getIdCaptureField(), n.getIdCaptureField())));
		if (news.isEmpty()) {
			return;
		}
		Answer answer = send("POST", "/types/" + enc(bind.getIdType()) + "/metadatas", fields(news), null);
		JsonNode created = answer.json();
		// The created fields are matched to the sent ones by position, so any count mismatch
		// (including -1 or an error answer) throws and leaves the bind untouched.
		if (created.size() != news.size()) {
			throw new IOException("Can't push the metadata of type " + bind.getNameType() + " on DMS (status " + answer.status + ")");
		}
		for (int i = 0; i < news.size(); i++) {
			news.get(i).setIdDMSMetadata(created.get(i).path("idDMSMetadata").asText(null));
		}
		// Added only once every new bind has its DMS id.
		bind.getMetadatas().addAll(news);
	}

	private static DMSMetadataBind metadataBind(String name, String captureField, DocIndexType type, boolean mandatory) {
		DMSMetadataBind m = new DMSMetadataBind();
		m.setNameDMSMetadata(name);
		m.setIdCaptureField(captureField);
		m.setDocIndexType(type);
		m.setMandatory(mandatory);
		return m;
	}

	// ------------------------------------------------------------------ folders and documents

	@Override
	public List<DMSItem> getContentOfDMSFolder(DMSFolder folder) {
		return readList(content(folder).json(), DMSItem.class);
	}

	private Answer content(DMSFolder folder) {
		// Null folder or folder without id lists the root.
		return send("GET", "/folders/" + enc(folder == null || folder.getIDDMS() == null ? "root" : folder.getIDDMS()) + "/items", null, null);
	}

	@Override
	public DMSItem createFolder(DMSFolder parent, String name, OBUser user) {
		// A null parent is sent as JSON null for parentId.
		ObjectNode body = MAPPER.createObjectNode().put("name", name).put("parentId", parent == null ? null : parent.getIDDMS());
		return read(send("POST", "/folders", body, user).json(), DMSItem.class);
	}

	@Override
	public DMSItem renameDMSItem(DMSItem item, String newName, OBUser user) {
		ObjectNode body = MAPPER.createObjectNode().put("name", newName);
		return read(send("PUT", "/items/" + enc(item.getIDDMS()), body, user).json(), DMSItem.class);
	}

	@Override
	public DMSFolder getDocumentProcessFolder(DMSFolder inputFolder) {
		return subFolder(inputFolder, PROCESS_FOLDER);
	}

	@Override
	public DMSFolder getDocumentErrorFolder(DMSFolder inputFolder) {
		return subFolder(inputFolder, ERROR_FOLDER);
	}

	/**
	 * Returns the first listed folder with exactly that name, or creates it without a user header.
	 */
	private DMSFolder subFolder(DMSFolder parent, String name) {
		Answer answer = content(parent);
		// When the listing fails nothing is created, so an unreadable listing can't lead to a
		// second folder of the same name.
		if (!answer.ok()) {
			return null;
		}
		for (DMSItem item : readList(answer.json(), DMSItem.class)) {
			// Documents of that name are not taken; only items that map to DMSFolder.
			if (item instanceof DMSFolder && name.equals(item.getName())) {
				return (DMSFolder) item;
			}
		}
		DMSItem created = createFolder(parent, name, null);
		return created instanceof DMSFolder ? (DMSFolder) created : null;
	}

	@Override
	public boolean moveFiles(DMSFolder destination, List<DMSDocument> documents) {
		// No destination id: false without any call.
		if (destination == null || destination.getIDDMS() == null) {
			return false;
		}
		ObjectNode body = MAPPER.createObjectNode().put("targetFolderId", destination.getIDDMS());
		// Null documents are left out; ids keep list order.
		documents.stream().filter(Objects::nonNull).map(DMSItem::getIDDMS).forEach(body.putArray("ids")::add);
		return send("POST", "/items/move", body, null).ok();
	}

	/** Moves the document to the error folder of its input folder. @return true when moved */
	public boolean moveFileToErrorFolder(DMSDocument document, DMSFolder inputFolder) {
		DMSFolder errorFolder = getDocumentErrorFolder(inputFolder);
		// False when the error folder can be neither found nor made, or the move fails.
		return errorFolder != null && moveFiles(errorFolder, Collections.singletonList(document));
	}

	@Override
	public File getFileFromDMS(DMSDocument document) {
		// The file is returned even when the download fails; the failure is only logged.
		String name = document.getName() + "." + document.getExtension();
		File file = tempFile(name);
		if (!download(document.getIDDMS(), file)) {
			logger.error("Can't download DMS document " + document.getIDDMS() + " to " + file);
		}
		return file;
	}

	@Override
	public File getFileFromDMS(String idDMS, String fileName) {
		// A null file name uses the DMS id as name; a failed download gives null.
		File file = tempFile(fileName == null ? idDMS : fileName);
		return download(idDMS, file) ? file : null;
	}

	/** A path "name" in a new folder of the temporary folder, unique so it can serve as the processing lock key. */
	private static File tempFile(String name) {
		// Characters that Windows file names refuse become '_': "a/b:c" becomes "a_b_c"; a null
		// name becomes "null".
		String safe = String.valueOf(name).replaceAll("[\\\\/:*?\"<>|]", "_");
		try {
			// A unique temporary file is created, deleted, and a directory made at its path, so
			// each download gets its own folder and keeps its plain name without clashing with
			// another.
			File marker = OBFileUtil.createFileInTempFolder("dms", "");
			Files.delete(marker.toPath());
			return new File(Files.createDirectories(marker.toPath()).toFile(), safe);
		} catch (IOException e) {
			logger.error("Can't make a temporary folder", e);
			// When no folder can be made, a nanoTime prefix in the system temporary folder keeps
			// names apart instead.
			return new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "_" + safe);
		}
	}

	private boolean download(String idDMS, File file) {
		Answer answer = send("GET", "/documents/" + enc(idDMS) + "/content", null, null);
		if (!answer.ok()) {
			return false;
		}
		try {
			// Creates or overwrites the file with the whole body held in memory.
			Files.write(file.toPath(), answer.body);
			return true;
		} catch (IOException e) {
			logger.error("Can't write " + file, e);
			return false;
		}
	}

	/** The flag is accepted for the callers; the document read is the same either way. */
	@Override
	public DMSDocument getDocumentFromID(String idDMS, boolean full) {
		DMSItem item = read(send("GET", "/documents/" + enc(idDMS), null, null).json(), DMSItem.class);
		return item instanceof DMSDocument ? (DMSDocument) item : null;
	}

	@Override
	public DocumentOutputDMS sendFileToDMS(File pdf, DocumentBean bean, String idDMSType, LinkedHashMap<String, String> metadata) {
		// The bean's existing DMS output is reused so its DMS id decides between update and
		// creation; a new one starts without id.
		DocumentOutputDMS output = bean.getDocumentOutputs().getDMSOutput();
		if (output == null) {
			output = new DocumentOutputDMS();
		}
		ObjectNode body = MAPPER.createObjectNode().put("typeId", idDMSType);
		ObjectNode values = body.putObject("metadata");
		if (metadata != null) {
			// Keys are DMS metadata ids; insertion order is kept in the JSON.
			metadata.forEach(values::put);
		}
		try {
			if (pdf != null) {
				// The whole PDF is read into memory and sent base64-encoded inside the JSON body.
				body.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(pdf.toPath())));
			}
		} catch (IOException e) {
			// An unreadable PDF gives FAILED without contacting the DMS.
			logger.error("Can't read " + pdf, e);
			output.setState(DocumentOutput.STATE.FAILED);
			return output;
		}
		String idDMS = output.getIdDMSDocument();
		// A known DMS id means update by PUT; name and extension are only sent on creation, and
		// the state follows ok().
		if (idDMS != null && !idDMS.isEmpty()) {
			output.setState(send("PUT", "/documents/" + enc(idDMS), body, null).ok() ? DocumentOutput.STATE.SENT : DocumentOutput.STATE.FAILED);
			return output;
		}
		// With filename "scan.tiff" and no PDF, name "scan" and extension "tiff" are sent; with a
		// PDF the extension is "pdf"; a file name without extension also gives "pdf".
		String filename = bean.getFilename() == null ? bean.getId() : bean.getFilename();
		body.put("name", OBFileUtil.getFileNameWithoutExtension(filename));
		String extension = pdf != null ? "pdf" : FilenameUtils.getExtension(filename);
		body.put("extension", extension == null || extension.isEmpty() ? "pdf" : extension);
		// The new document counts as sent only when the answer carries idDMS, which is kept for
		// later updates.
		String newId = send("POST", "/documents", body, null).json().path("idDMS").asText(null);
		if (newId != null) {
			output.setIdDMSDocument(newId);
			output.setState(DocumentOutput.STATE.SENT);
		} else {
			output.setState(DocumentOutput.STATE.FAILED);
		}
		return output;
	}

	@Override
	public void sendManually(String idDMSType, String idDocument, List<DMSMetadataValue> values, OBUser user) throws IOException {
		// An unknown capture id fails before any DMS call.
		DocumentBean bean = documentBeanDao.getById(idDocument);
		if (bean == null) {
			throw new IOException("Unknown document " + idDocument);
		}
		LinkedHashMap<String, String> metadata = new LinkedHashMap<>();
		// Null values are skipped; a repeated metadata id keeps the last value.
		values.stream().filter(Objects::nonNull).forEach(v -> metadata.put(v.getIdDMSMetadata(), v.getValue()));
		// A bean without stored file is sent with metadata only.
		DocumentFile documentFile = bean.getFileId() == null ? null : documentFileDao.getById(bean.getFileId());
		File pdf = null;
		try {
			if (documentFile != null) {
				pdf = OBFileUtil.createFileInTempFolder(bean.getId(), ".pdf");
				// The stored content is copied to a temporary PDF, closing the stream afterwards.
				try (InputStream in = documentFile.getContent()) {
					FileUtils.copyInputStreamToFile(in, pdf);
				}
			}
			DocumentOutputDMS output = sendFileToDMS(pdf, bean, idDMSType, metadata);
			// The output is stored and the bean saved even when the state is FAILED, so the
			// failure is kept before the exception below.
			bean.getDocumentOutputs().setOutput(output);
			documentBeanDao.save(bean);
			if (output.getState() != DocumentOutput.STATE.SENT) {
				throw new IOException("The DMS did not take document " + idDocument);
			}
		} finally {
			// The temporary PDF is removed on every path, including when the send throws.
			if (pdf != null) {
				Files.deleteIfExists(pdf.toPath());
			}
		}
	}

	@Override
	public void deleteDocument(DocumentBean bean, boolean force) {
		// A null bean or one without DMS id needs no call.
		String idDMS = bean == null ? null : bean.getDocumentOutputs().getIDDMS();
		if (idDMS != null && !idDMS.isEmpty() && !delete(idDMS, force)) {
			throw new IllegalStateException("The DMS did not delete document " + idDMS);
		}
	}

	@Override
	public void deleteFromID(String idDMS) {
		// A null id does nothing; a refusal is only logged, unlike deleteDocument, which throws.
		if (idDMS != null && !delete(idDMS, false)) {
			logger.error("The DMS did not delete document " + idDMS);
		}
	}

	/** @return true when deleted or already gone */
	private boolean delete(String idDMS, boolean force) {
		// The force flag goes as a query parameter; a 404 counts as deleted, so deleting twice
		// does not fail.
		Answer answer = send("DELETE", "/documents/" + enc(idDMS) + "?force=" + force, null, null);
		return answer.ok() || answer.status == 404;
	}

	@Override
	public DocumentFile getPageImg(DocumentBean bean, String page) {
		String idDMS = bean.getDocumentOutputs().getIDDMS();
		if (idDMS == null || idDMS.isEmpty()) {
			return null;
		}
		Answer answer = send("GET", "/documents/" + enc(idDMS) + "/content", null, null);
		if (!answer.ok()) {
			return null;
		}
		// The whole PDF is loaded from the body and closed by the try; a page that isn't a number
		// throws NumberFormatException, caught below as a RuntimeException, giving null.
		try (PDDocument document = PDDocument.load(answer.body)) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(PDFUtils.pageToImage(document, Integer.parseInt(page), ImageType.RGB), "png", png);
			// Id "idDMS_page" and name "idDMS_page.png"; the size is the PNG's byte count.
			return new DocumentFile(idDMS + "_" + page, idDMS + "_" + page + ".png", png.size(), "image/png", new ByteArrayInputStream(png.toByteArray()));
		} catch (IOException | RuntimeException e) {
			logger.warn("No page " + page + " image from DMS document " + idDMS + ": " + e);
			return null;
		}
	}

	/**
	 * Sets the value of each index bound to a metadata of the document's DMS type ("id", or "id_n" for the unit n+1) to
	 * the value the DMS holds, dates put back in the capture form. The template is not needed: the binds of the
	 * stored configuration give the fields.
	 */
	@Override
	public FlatDocumentIndexes refreshFlatDocumentIndexes(String idDMSDocument, Template template, FlatDocumentIndexes current) {
		// One call reads the document; when it fails typeId is null and the method returns null
		// below.
		JsonNode document = send("GET", "/documents/" + enc(idDMSDocument), null, null).json();
		DMSConfig stored = dmsConfigDAO.getDMSConfig();
		String typeId = document.path("typeId").asText(null);
		if (current == null || stored == null || typeId == null) {
			return null;
		}
		// The bind is looked up in the stored configuration, not in the one given by
		// initDMSConfig.
		DMSTypeBind bind = stored.getDmsTypes().stream().filter(b -> b != null && typeId.equals(b.getIdType())).findFirst().orElse(null);
		boolean changed = false;
		for (DMSMetadataBind m : bind == null ? new ArrayList<DMSMetadataBind>() : bind.getMetadatas()) {
			JsonNode value = document.path("metadata").get(m.getIdDMSMetadata());
			DocumentIndexInfo info = m.getIdCaptureField() == null ? null : index(current, m.getIdCaptureField());
			// Non-text values, metadata bound to no capture field, unknown indexes and indexes
			// without a value object are left as they are.
			if (value == null || !value.isTextual() || info == null || info.getValue() == null) {
				continue;
			}
			String text = m.getDocIndexType() == DocIndexType.DATE ? toCaptureDate(value.asText()) : value.asText();
			// Only differing values are written, so an unchanged document gives null below.
			if (!text.equals(info.getValue().getText())) {
				info.getValue().setText(text);
				changed = true;
			}
		}
		// current is changed in place; null tells the caller nothing moved.
		return changed ? current : null;
	}

	private static DocumentIndexInfo index(FlatDocumentIndexes indexes, String captureField) {
		// The exact id at unit 1 is tried first; "total_2" not found that way is looked up as
		// "total" at unit 3.
		IndexInfo info = indexes.getIndexInfoByID(captureField, 1);
		Matcher unit = UNIT.matcher(captureField);
		if (!(info instanceof DocumentIndexInfo) && unit.matches()) {
			info = indexes.getIndexInfoByID(unit.group(1), Integer.parseInt(unit.group(2)) + 1);
		}
		return info instanceof DocumentIndexInfo ? (DocumentIndexInfo) info : null;
	}

	private String toCaptureDate(String text) {
		// A new formatter per call because SimpleDateFormat is not thread-safe; non-lenient so
		// "13/45/2020" fails instead of rolling over, and unparseable text is kept as the DMS gave
		// it.
		SimpleDateFormat dms = new SimpleDateFormat(dateFormatDMS);
		dms.setLenient(false);
		try {
			return new SimpleDateFormat(DateUtil.CAPTURE_FORMAT).format(dms.parse(text));
		} catch (ParseException e) {
			return text;
		}
	}

	// ------------------------------------------------------------------ users and comments

	@Override
	public Iterable<DMSUser> getDMSUsers() {
		List<DMSUser> users = new ArrayList<>();
		// Every element becomes a user, with null for absent fields; no answer gives an empty
		// list.
		send("GET", "/users", null, null).json().forEach(n -> users.add(user(n)));
		return users;
	}

	private static DMSUser user(JsonNode node) {
		DMSUser user = new DMSUser();
		user.setIdDMSUser(node.path("idDMSUser").asText(null));
		user.setFullName(node.path("fullName").asText(null));
		user.setEmail(node.path("email").asText(null));
		return user;
	}

	@Override
	public List<DMSComment> getDMSCommentsFromDocument(String idDMSDocument) {
		List<DMSComment> comments = new ArrayList<>();
		send("GET", "/documents/" + enc(idDMSDocument) + "/comments", null, null).json().forEach(n -> {
			DMSComment c = new DMSComment();
			// A missing id gives 0; dates are epoch milliseconds; the author is read as a nested
			// user.
			c.setId(n.path("id").asInt());
			c.setText(n.path("text").asText(null));
			c.setDate(n.hasNonNull("date") ? new Date(n.get("date").asLong()) : null);
			c.setAuthor(n.has("author") ? user(n.get("author")) : null);
			comments.add(c);
		});
		return comments;
	}

	@Override
	public int addNewComment(String idDMSDocument, DMSComment comment, DMSUser user) {
		// The date, when set, goes as epoch milliseconds.
		ObjectNode body = MAPPER.createObjectNode().put("text", comment.getText());
		if (comment.getDate() != null) {
			body.put("date", comment.getDate().getTime());
		}
		// The raw status is returned, -1 when the DMS can't be reached.
		return send("POST", "/documents/" + enc(idDMSDocument) + "/comments", body, user).status;
	}

	@Override
	public boolean editComment(DMSComment comment, DMSUser user) {
		return send("PUT", "/comments/" + comment.getId(), MAPPER.createObjectNode().put("text", comment.getText()), user).ok();
	}

	@Override
	public boolean deleteDMSComments(List<String> ids, DMSUser user) {
		ObjectNode body = MAPPER.createObjectNode();
		// The ids go in a JSON body of the DELETE request.
		ids.forEach(body.putArray("ids")::add);
		return send("DELETE", "/comments", body, user).ok();
	}

	// ------------------------------------------------------------------ workflows and tasks

	@Override
	public JsonNode getWorkflows() {
		JsonNode workflows = send("GET", "/workflows", null, null).json();
		// An error or non-array answer gives a new empty array.
		return workflows.isArray() ? workflows : MAPPER.createArrayNode();
	}

	@Override
	public List<DMSTask> getTasks(DMSUser user, TaskStatus status) {
		// The user must not be null, since its DMS id goes in the query; the status filter uses
		// the enum name.
		String query = "?user=" + enc(user.getIdDMSUser()) + (status == null ? "" : "&status=" + status.name());
		return readList(send("GET", "/tasks" + query, null, user).json(), DMSTask.class);
	}

	@Override
	public DMSTask getTask(String idTask, DMSUser user) {
		return read(send("GET", "/tasks/" + enc(idTask), null, user).json(), DMSTask.class);
	}

	@Override
	public boolean validateTaskForDocument(DocumentBean bean, String idTask, boolean approve, DMSUser user) {
		// Sends the approval and the DMS id of the bean's document in the body.
		ObjectNode body = MAPPER.createObjectNode().put("approve", approve).put("idDMSDocument", bean.getDocumentOutputs().getIDDMS());
		return send("POST", "/tasks/" + enc(idTask) + "/validate", body, user).ok();
	}

	/** Per document: Validated when one of its tasks is, else Refused when one is, else the status of its first task. */
	@Override
	public Map<String, TaskStatus> checkIfDocumentsHasValidateTaskOrWorkflow(List<String> idDMSs, String workflowTask) {
		Map<String, TaskStatus> status = new HashMap<>();
		// All matching tasks come in one call and are filtered here by the given ids; tasks
		// without status are ignored.
		String query = workflowTask == null ? "" : "?workflowTask=" + enc(workflowTask);
		for (DMSTask task : readList(send("GET", "/tasks" + query, null, null).json(), DMSTask.class)) {
			if (task.getStatus() != null && idDMSs.contains(task.getIdDMSDocument())) {
				// Merging in answer order: a task of any other status then a Refused one gives
				// Refused, and a Validated one after that gives Validated; two tasks of other
				// statuses keep the first.
				status.merge(task.getIdDMSDocument(), task.getStatus(), (a, b) -> a == TaskStatus.Validated || b == TaskStatus.Validated ? TaskStatus.Validated
						: a == TaskStatus.Refused || b == TaskStatus.Refused ? TaskStatus.Refused : a);
			}
		}
		return status;
	}

	@Override
	public List<DMSTask> buildTaskFilter(List<DocumentBean> beans, DMSUser user) {
		// Keyed by task id, keeping the first occurrence and bean order.
		Map<String, DMSTask> tasks = new LinkedHashMap<>();
		beans.forEach(b -> {
			DMSTask task = b.getDocumentOutputs().getExternalTask(user);
			if (task != null) {
				tasks.putIfAbsent(task.getIdTask(), task);
			}
		});
		return new ArrayList<>(tasks.values());
	}

	@Override
	public List<DocumentBean> filtrerDocumentBeanFromTaskID(List<DocumentBean> beans, String taskID, DMSUser user) {
		if (taskID == null || taskID.isEmpty()) {
			// Without id the same list object is returned, not a copy.
			return beans;
		}
		return beans.stream().filter(b -> {
			DMSTask task = b.getDocumentOutputs().getExternalTask(user);
			return task != null && taskID.equals(task.getIdTask());
		}).collect(Collectors.toList());
	}
}
