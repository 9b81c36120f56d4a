package com.drarotro.easycapture.core.model.users;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.Rights.PageRight.PAGE_RIGHT;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A user: login, password (kept only as a salted hash), and the groups that give its rights.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({ @JsonSubTypes.Type(CaptureUser.class), @JsonSubTypes.Type(DMSUser.class) })
public abstract class OBUser {

	public static final String SYSTEM_LOGIN = "CAPTURE_SYSTEM";

	private static final String HASH_SCHEME = "pbkdf2";
	private static final int HASH_ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	@MongoId
	@MongoObjectId
	private String id;
	private String login;
	/** "pbkdf2:iterations:salt:hash" (Base64), set by changePassword. */
	private String password;
	private List<Group> groups = new ArrayList<>();

	protected OBUser() {
	}

	protected OBUser(String login, String plainPassword) {
		this.login = login;
		if (plainPassword != null) {
			changePassword(plainPassword);
		}
	}

	/** The server itself, for the jobs it does on its own: every page and every buyer. */
	public static OBUser getSystemUser() {
		OBUser system = new CaptureUser(SYSTEM_LOGIN, null);
		system.addGroup(new Group(SYSTEM_LOGIN, Arrays.asList(PAGE_RIGHT.values()), Collections.singletonList(Group.ALL_BUYERS)));
		return system;
	}

	/** Keeps a new salted hash of the plain password in place of the password. */
	public void changePassword(String plainPassword) {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		password = String.join(":", HASH_SCHEME, String.valueOf(HASH_ITERATIONS), encode(salt), encode(hash(plainPassword, salt, HASH_ITERATIONS)));
	}

	/** @return true when the plain password is the one whose hash is kept */
	public boolean checkPassword(String plainPassword) {
		if (password == null || plainPassword == null) {
			return false;
		}
		String[] parts = password.split(":");
		if (parts.length != 4 || !HASH_SCHEME.equals(parts[0])) {
			return false;
		}
		try {
			byte[] expected = Base64.getDecoder().decode(parts[3]);
			return MessageDigest.isEqual(expected, hash(plainPassword, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1])));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static byte[] hash(String plainPassword, byte[] salt, int iterations) {
		try {
			PBEKeySpec spec = new PBEKeySpec(plainPassword.toCharArray(), salt, iterations, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("No PBKDF2 in this JVM", e);
		}
	}

	private static String encode(byte[] bytes) {
		return new String(Base64.getEncoder().encode(bytes), StandardCharsets.US_ASCII);
	}

	/** The user's login in a log line, "?" without a user. */
	public static String loginOf(OBUser user) {
		return user != null ? user.getLogin() : "?";
	}

	public boolean canAccessPage(PAGE_RIGHT right) {
		return groups.stream().anyMatch(g -> g.canAccessPage(right));
	}

	public boolean canAccessBuyer(String buyerId) {
		return groups.stream().anyMatch(g -> g.canAccessBuyer(buyerId));
	}

	/** A state is reached through the pages the user's groups open. */
	public boolean canAccessState(DocumentState state) {
		return groups.stream().flatMap(g -> g.getPageRights().stream()).anyMatch(r -> r.getStates().contains(state));
	}

	public void addGroup(Group group) {
		groups.add(group);
	}

	public void removeGroupById(String groupId) {
		groups.removeIf(g -> g.getId() != null && g.getId().equals(groupId));
	}

	/** The kind ("@type"), written by every mapper even where the declared type is not known, e.g. in a plain list. */
	@JsonProperty("@type")
	public String typeName() {
		return getClass().getSimpleName();
	}

	public String getId() {
		return id;
	}

	/** An empty id is kept as null (not yet stored), as MongoDB ids cannot be empty. */
	public void setId(String id) {
		this.id = id == null || id.isEmpty() ? null : id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups);
	}
}
