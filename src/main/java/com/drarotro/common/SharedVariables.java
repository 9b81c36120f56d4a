package com.drarotro.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.model.licence.ClientRegistred;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.process.ProcessingFileInError;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import play.Logger;

/**
 * State shared by the whole server: settings read at start, the MongoDB status, the files being
 * taken in or waiting to be retried, and the registered clients with their seats. Observers get the
 * String keys sent by notifyObserversByUs.
 */
public class SharedVariables extends Observable {
	private static final Logger.ALogger logger = Logger.of(SharedVariables.class);

	/** A registered client not seen for this long loses its seat. */
	static final long CLIENT_TIMEOUT_MS = 30L * 60 * 1000;
	private static final int IV_LENGTH = 12;

	private static final SharedVariables INSTANCE = new SharedVariables();
	private static final List<ClientRegistred> CLIENTS = new CopyOnWriteArrayList<>();

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	/** Secret of this process's clientIDs: they stop verifying when the server restarts. */
	private final SecretKey clientIdKey;
	private final Set<String> processingFiles = ConcurrentHashMap.newKeySet();
	private final Map<String, ProcessingFileInError> filesInError = new LinkedHashMap<>();

	private volatile int nbDecimal = 2;
	private volatile boolean jvm64;
	private volatile MongoDBStatus mongodbStatus = MongoDBStatus.NOT_CONNECTED;
	private volatile String uidcomputer;

	private SharedVariables() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, random);
			clientIdKey = generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("No AES in this JVM", e);
		}
	}

	public static SharedVariables getInstance() {
		return INSTANCE;
	}

	/** Sends the key to every observer. */
	public void notifyObserversByUs(String key) {
		setChanged();
		notifyObservers(key);
	}

	public void initNbDecimal(IOBConfiguration conf) {
		nbDecimal = conf.getInt("app.number.nbDecimal", 2);
	}

	public int getNbDecimal() {
		return nbDecimal;
	}

	public boolean isJvm64() {
		return jvm64;
	}

	public void setJvm64(boolean jvm64) {
		this.jvm64 = jvm64;
	}

	public MongoDBStatus getMongodbStatus() {
		return mongodbStatus;
	}

	public void setMongodbStatus(MongoDBStatus mongodbStatus) {
		this.mongodbStatus = mongodbStatus;
	}

	public String getUidcomputer() {
		return uidcomputer;
	}

	public void setUidcomputer(String uidcomputer) {
		this.uidcomputer = uidcomputer;
	}

	// Files being taken in

	/** @return true when the path was free and is now held by the caller */
	public boolean tryToRegisterProcessingFile(String absolutePath) {
		return processingFiles.add(absolutePath);
	}

	public void unRegisterProcessingFile(String absolutePath) {
		processingFiles.remove(absolutePath);
	}

	public int getNbProcessingFile() {
		return processingFiles.size();
	}

	// Files waiting to be retried (one entry per source path)

	public void registerProcessingFileInErrors(ProcessingFileInError file) {
		synchronized (filesInError) {
			filesInError.put(file.getSourcePath(), file);
		}
	}

	public void unRegisterProcessingFileInErrors(ProcessingFileInError file) {
		synchronized (filesInError) {
			filesInError.remove(file.getSourcePath(), file);
		}
	}

	public ProcessingFileInError getProcessingFileInErrorByPath(String absolutePath) {
		synchronized (filesInError) {
			return filesInError.get(absolutePath);
		}
	}

	/** @return a copy, so the caller may register or unregister while going through it */
	public List<ProcessingFileInError> getProcessingFileInErrors() {
		synchronized (filesInError) {
			return new ArrayList<>(filesInError.values());
		}
	}

	// Client IDs: the user encrypted (AES-GCM) with this process's secret

	/** @return a new clientID for the user (null user included, which no check accepts), or null on failure */
	public String getGeneratedID(OBUser user, OBContext context) {
		try {
			ObjectNode payload = mapper.createObjectNode();
			payload.put("context", String.valueOf(context));
			payload.put("nonce", random.nextLong());
			payload.set("user", mapper.valueToTree(user));
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, clientIdKey, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(mapper.writeValueAsBytes(payload));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			logger.error("Can't generate a clientID", e);
			return null;
		}
	}

	/** @return the user of a clientID made by this process, or null (unreadable, forged or of another process) */
	public OBUser decryptClientID(String clientID) {
		if (clientID == null || clientID.isEmpty()) {
			return null;
		}
		try {
			byte[] data = Base64.getUrlDecoder().decode(clientID.getBytes(StandardCharsets.US_ASCII));
			if (data.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, clientIdKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return mapper.treeToValue(mapper.readTree(plain).get("user"), OBUser.class);
		} catch (Exception e) {
			return null;
		}
	}

	/** @return true when the clientID was made by this process for this user (same id and login) */
	public boolean decryptAndVerifyClientID(String clientID, OBUser user) {
		OBUser owner = decryptClientID(clientID);
		return owner != null && user != null && Objects.equals(owner.getId(), user.getId()) && Objects.equals(owner.getLogin(), user.getLogin());
	}

	// Registered clients and licence seats

	/** Drops the clients not seen for CLIENT_TIMEOUT_MS, freeing their seats. */
	public static void cleanClientRegistered() {
		long limit = System.currentTimeMillis() - CLIENT_TIMEOUT_MS;
		CLIENTS.removeIf(c -> c.getLastAccess() < limit);
	}

	/** @return the live list of registered clients (same list, same order, on every call) */
	public static List<ClientRegistred> getClientsRegistered() {
		return CLIENTS;
	}

	/** @return the user of the client registered for this clientID and console, or null */
	public OBUser getUserAlreadyConnected(String clientID, String consoleID) {
		ClientRegistred client = findClient(clientID, consoleID);
		return client == null ? null : client.getUser();
	}

	/**
	 * Gives the client a seat under the stored licence: NO_LICENCE when none is stored,
	 * INVALID_LICENCE when it is not valid (or can't be read), OK when the client already holds a
	 * seat or one is free (the client is then registered with the user), TOO_MANY_CONNECTION
	 * otherwise.
	 */
	public LicenceResult increaseNbClient(String clientID, String consoleID, OBUser user) {
		LicencesInfo licence;
		try {
			licence = new LicencesInfoDAOmongoImpl(MongoUtil.getAppMongoDatabase()).getLicencesInfo();
		} catch (Exception e) {
			logger.error("Can't read the licence", e);
			return LicenceResult.INVALID_LICENCE;
		}
		if (licence == null) {
			return LicenceResult.NO_LICENCE;
		}
		if (!licence.checkIsValid()) {
			return LicenceResult.INVALID_LICENCE;
		}
		synchronized (CLIENTS) {
			ClientRegistred client = findClient(clientID, consoleID);
			if (client != null) {
				client.touch(user);
				return LicenceResult.OK;
			}
			if (CLIENTS.size() >= licence.getNbMaxClient()) {
				return LicenceResult.TOO_MANY_CONNECTION;
			}
			CLIENTS.add(new ClientRegistred(clientID, consoleID, user));
			return LicenceResult.OK;
		}
	}

	/** @return true when a registration of this clientID was removed */
	public boolean unregistredClient(String clientID) {
		synchronized (CLIENTS) {
			return CLIENTS.removeIf(c -> c.getID().equals(clientID));
		}
	}

	private static ClientRegistred findClient(String clientID, String consoleID) {
		String console = consoleID == null ? "" : consoleID;
		return CLIENTS.stream().filter(c -> c.getID().equals(clientID) && c.getConsoleID().equals(console)).findFirst().orElse(null);
	}
}
