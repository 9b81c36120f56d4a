/*
 * Keeps users in USER_COLLECTION and answers UserDAO's lookups with Jongo queries on it.
 */
package com.drarotro.easycapture.core.dao.user.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class UserDAOmongoImpl extends AMongoDAO<OBUser> implements UserDAO {

	public static final String COLLECTION = "USER_COLLECTION";

	@Inject
	public UserDAOmongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, OBUser.class);
	}

	@Override
	public Iterable<OBUser> getUsers() {
		return getAll();
	}

	@Override
	public OBUser getUserByID(String id) {
		return getByID(id);
	}

	@Override
	public OBUser getUserByLoginAndPassword(String login, String password) {
		// A null login would otherwise query {login: null} and match users that have no login.
		if (login == null || password == null) {
			return null;
		}
		// findOne takes the first user with this login, so when logins are duplicated only that
		// one has its password checked.
		OBUser user = collection.findOne("{login: #}", login).as(OBUser.class);
		return user != null && user.checkPassword(password) ? user : null;
	}

	@Override
	public Iterable<OBUser> getUsersInGroup(String groupId) {
		return list(collection.find("{'groups._id': #}", toObjectId(groupId)));
	}

	@Override
	public void deleteUser(String id) {
		delete(id);
	}

	@Override
	public Iterable<DMSUser> getDMSUserWithoutIdUserOrFullName() {
		// Restricted to an '@type' equal to the DMSUser simple name; null in $in also matches an
		// absent field, so a missing or empty idDMSUser or fullName qualifies.
		return list(collection.find("{'@type': #, $or: [{idDMSUser: {$in: [null, '']}}, {fullName: {$in: [null, '']}}]}",
				DMSUser.class.getSimpleName()), DMSUser.class);
	}
}
