package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.core.model.users.Group;

public interface GroupDAO {

	Iterable<Group> getGroups();

	/** Inserts or updates; a new group gets its id set. */
	void save(Group group);

	void remove(String id);
}
