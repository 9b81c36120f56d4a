package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.core.dao.connectors.ConnectorDAO;
import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;

import play.Logger;

/** The output connectors, at most one of each kind (class). */
public class ConnectorService {

	private static final Logger.ALogger logger = Logger.of(ConnectorService.class);

	private final ConnectorDAO connectorDAO;

	@Inject
	public ConnectorService(ConnectorDAO connectorDAO) {
		this.connectorDAO = connectorDAO;
	}

	public Iterable<AConnector> getAllConnectors() {
		return connectorDAO.getAll();
	}

	/** The first connector of this kind, or null. */
	public <T extends AConnector> T getSpecificConnector(Class<T> type) {
		for (AConnector connector : connectorDAO.getAll()) {
			if (type.isInstance(connector)) {
				return type.cast(connector);
			}
		}
		return null;
	}

	/** Stores the connector; one sent without an id replaces the stored connector of its kind. */
	public void saveConnector(AConnector connector, OBUser user) {
		if (connector.getId() == null || connector.getId().isEmpty()) {
			AConnector stored = getSpecificConnector(connector.getClass());
			connector.setId(stored != null ? stored.getId() : null);
		}
		connectorDAO.save(connector);
		logger.info("Connector " + connector.typeName() + " " + connector.getId() + " saved by " + OBUser.loginOf(user));
	}
}
