package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;

import play.Logger;

/** Checks credentials against the stored users. */
public class UserService {

	private static final Logger.ALogger logger = Logger.of(UserService.class);

	private final UserDAO userDAO;

	@Inject
	public UserService(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	/** The stored user with this login and password, or null (also for a missing login or password, or a database error). */
	public OBUser checkUserAuthentication(String login, String password) {
		if (login == null || login.isEmpty() || password == null) {
			return null;
		}
		try {
			return userDAO.getUserByLoginAndPassword(login, password);
		} catch (RuntimeException e) {
			logger.error("Can't check the credentials of " + login, e);
			return null;
		}
	}
}
