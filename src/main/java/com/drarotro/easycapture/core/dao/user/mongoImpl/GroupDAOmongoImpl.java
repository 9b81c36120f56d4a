/*
 * Keeps groups in GROUP_COLLECTION, mapping GroupDAO's listing and removal onto the inherited
 * getAll and delete.
 */
package com.drarotro.easycapture.core.dao.user.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.model.users.Group;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class GroupDAOmongoImpl extends AMongoDAO<Group> implements GroupDAO {

	public static final String COLLECTION = "GROUP_COLLECTION";

	/**
	 * Guice injects the database named "mongo.db"; the collection name and the Group class set
	 * where groups are stored and what they are read as.
	 */
	@Inject
	public GroupDAOmongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, Group.class);
	}

	@Override
	public Iterable<Group> getGroups() {
		return getAll();
	}

	@Override
	public void remove(String id) {
		delete(id);
	}
}
