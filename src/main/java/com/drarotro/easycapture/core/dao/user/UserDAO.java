package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface UserDAO {

	Iterable<OBUser> getUsers();

	/** @return the user, or null when the id is null, malformed or unknown */
	OBUser getUserByID(String id);

	/** @return the user with this login whose stored password matches this plain one, or null */
	OBUser getUserByLoginAndPassword(String login, String password);

	Iterable<OBUser> getUsersInGroup(String groupId);

	/** Inserts or updates; a new user gets its id set. */
	void save(OBUser user);

	void deleteUser(String id);

	/** @return the DMS users that lack their DMS id or their full name */
	Iterable<DMSUser> getDMSUserWithoutIdUserOrFullName();
}
