package com.drarotro.easycapture.core.services.accounting;

import java.util.Iterator;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.dao.accounting.GeneralAccountingConfigurationDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.google.inject.Inject;

/** The general accounting configuration: one stored document, or the default one. */
public class AccountingConfigurationService {

	private final GeneralAccountingConfigurationDAO configurationDAO;

	@Inject
	public AccountingConfigurationService(GeneralAccountingConfigurationDAO configurationDAO) {
		this.configurationDAO = configurationDAO;
	}

	/** The stored configuration, or null when none is stored. */
	public GeneralAccountingConfiguration getConfig() {
		Iterator<GeneralAccountingConfiguration> stored = configurationDAO.getAll().iterator();
		return stored.hasNext() ? stored.next() : null;
	}

	public GeneralAccountingConfiguration getDefaultConfig() {
		return new GeneralAccountingConfiguration();
	}

	/** The configuration a buyer follows: its own, else the stored one, else the default one. */
	public GeneralAccountingConfiguration getConfig(Buyer buyer) {
		GeneralAccountingConfiguration conf = buyer == null ? null : buyer.getAccountingConfiguration();
		if (conf == null) {
			conf = getConfig();
		}
		return conf == null ? getDefaultConfig() : conf;
	}

	/** Stores the configuration in place of the stored one, which keeps its id; a first one gets its id. */
	public void save(GeneralAccountingConfiguration configuration) {
		GeneralAccountingConfiguration stored = getConfig();
		if (stored != null && configuration.getId() == null) {
			configuration.setId(stored.getId());
		}
		configurationDAO.save(configuration);
		for (GeneralAccountingConfiguration other : configurationDAO.getAll()) {
			if (!other.getId().equals(configuration.getId())) {
				configurationDAO.delete(other.getId());
			}
		}
	}
}
