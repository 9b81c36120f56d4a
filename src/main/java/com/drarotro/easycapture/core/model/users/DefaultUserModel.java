package com.drarotro.easycapture.core.model.users;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.drarotro.easycapture.core.model.users.Rights.PageRight.PAGE_RIGHT;

/**
 * What an empty database is seeded with: an administrators group (every page, every buyer) and
 * its user "admin" (password "admin", to be changed). The user holds the group object itself, so
 * saving the groups first gives the user's group its id.
 */
public class DefaultUserModel {

	private final List<Group> groups;
	private final List<OBUser> users;

	public DefaultUserModel() {
		Group admins = new Group("Administrators", Arrays.asList(PAGE_RIGHT.values()), Collections.singletonList(Group.ALL_BUYERS));
		OBUser admin = new CaptureUser("admin", "admin");
		admin.addGroup(admins);
		groups = Collections.singletonList(admins);
		users = Collections.singletonList(admin);
	}

	public Iterable<Group> getGroups() {
		return groups;
	}

	public Iterable<OBUser> getUsers() {
		return users;
	}
}
