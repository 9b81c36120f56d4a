package com.drarotro.easycapture.core.model.users;

import java.util.ArrayList;
import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import com.drarotro.easycapture.core.model.users.Rights.PageRight.PAGE_RIGHT;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A group of users: the pages it opens and the buyers it reaches (ids; ALL_BUYERS reaches every
 * buyer).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {

	public static final String ALL_BUYERS = "ALL";

	@MongoId
	@MongoObjectId
	private String id;
	private String name;
	private List<PAGE_RIGHT> pageRights = new ArrayList<>();
	private List<String> buyers = new ArrayList<>();

	public Group() {
	}

	public Group(String name, List<PAGE_RIGHT> pageRights, List<String> buyers) {
		this.name = name;
		setPageRights(pageRights);
		setBuyers(buyers);
	}

	public boolean canAccessPage(PAGE_RIGHT right) {
		return pageRights.contains(right);
	}

	public boolean canAccessBuyer(String buyerId) {
		return buyers.contains(ALL_BUYERS) || (buyerId != null && buyers.contains(buyerId));
	}

	public String getId() {
		return id;
	}

	/** An empty id is kept as null (not yet stored), as MongoDB ids cannot be empty. */
	public void setId(String id) {
		this.id = id == null || id.isEmpty() ? null : id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PAGE_RIGHT> getPageRights() {
		return pageRights;
	}

	public void setPageRights(List<PAGE_RIGHT> pageRights) {
		this.pageRights = pageRights == null ? new ArrayList<>() : new ArrayList<>(pageRights);
	}

	public List<String> getBuyers() {
		return buyers;
	}

	public void setBuyers(List<String> buyers) {
		this.buyers = buyers == null ? new ArrayList<>() : new ArrayList<>(buyers);
	}
}
