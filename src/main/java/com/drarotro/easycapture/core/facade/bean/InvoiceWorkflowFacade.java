package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;

import java.util.Objects;

/**
 * Locks of the documents being edited. A document is held by a user from a client (console); the
 * server holds the documents it reinterprets in the background, which a user takes over only when
 * asked to (forceReinterpret).
 */
public class InvoiceWorkflowFacade extends GeneralWorkflowFacade {

	@Inject
	public InvoiceWorkflowFacade(DocumentBeanDao beanDao, DocumentFileDao fileDao) {
		super(beanDao, fileDao);
	}

	private static boolean heldByServer(DocumentBean bean) {
		return bean.isLocked() && bean.getState() == DocumentState.REINTERPRETATION
				&& DocumentBeanDao.SYSTEM_USER.equals(bean.getUserEditingID());
	}

	/** The user holds the document from this client, or from any client when the lock names none (a document one-click validation left to finish by hand). */
	private static boolean heldBy(DocumentBean bean, OBUser user, String clientID) {
		return user != null && Objects.equals(user.getId(), bean.getUserEditingIDUser())
				&& (clientID == null || bean.getUserEditingID() == null || clientID.equals(bean.getUserEditingID()));
	}

	/** @return true when someone else (another user, another client, or the server reinterpreting it) holds the document */
	public boolean isLocked(String beanId, String clientID, OBUser user, boolean forceReinterpret) {
		DocumentBean bean = beanDao.getByIdWithoutRPages(beanId);
		if (bean == null || !bean.isLocked()) {
			return false;
		}
		if (heldByServer(bean)) {
			return !forceReinterpret;
		}
		return !heldBy(bean, user, clientID);
	}

	/** Locks the document for the user from this client. */
	public void lockForUser(String beanId, OBUser user, String clientID, boolean forceReinterpret) {
		DocumentBean bean = beanDao.getById(beanId);
		if (bean != null) {
			lock(clientID, user, bean, forceReinterpret);
		}
	}

	/** Locks the bean for the user and saves it; a document the server reinterprets is taken over only with forceReinterpret. */
	public void lock(String clientID, OBUser user, DocumentBean bean, boolean forceReinterpret) {
		if (bean == null || (heldByServer(bean) && !forceReinterpret)) {
			return;
		}
		bean.setLocked(true);
		bean.setUserEditingID(clientID);
		bean.setUserEditingName(user == null ? null : user.getLogin());
		bean.setUserEditingIDUser(user == null ? null : user.getId());
		beanDao.save(bean);
	}

	/**
	 * Unlocks the document when its holder asks (the same user, from the same client when one is given) or when
	 * forced; the server's reinterpretation lock stays.
	 * @return the document as it is now (still locked when it could not be unlocked), or null when unknown
	 */
	public DocumentBean unlockForUser(String beanId, String clientID, boolean force, OBUser user) {
		DocumentBean bean = beanDao.getById(beanId);
		if (bean == null || !bean.isLocked() || heldByServer(bean) || !(force || heldBy(bean, user, clientID))) {
			return bean;
		}
		bean.setLocked(false);
		bean.setUserEditingID(null);
		bean.setUserEditingName(null);
		bean.setUserEditingIDUser(null);
		beanDao.save(bean);
		return bean;
	}
}
