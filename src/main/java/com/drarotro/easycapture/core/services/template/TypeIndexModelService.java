package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.dao.template.TypeIndexModelDAO;
import com.drarotro.easycapture.core.template.TypeIndexModel;
import com.google.inject.Inject;

/** The index type models offered when an index is added to a template. */
public class TypeIndexModelService {

	private final TypeIndexModelDAO typeIndexModelDAO;

	@Inject
	public TypeIndexModelService(TypeIndexModelDAO typeIndexModelDAO) {
		this.typeIndexModelDAO = typeIndexModelDAO;
	}

	public Iterable<TypeIndexModel> getTypeIndexModels() {
		return typeIndexModelDAO.getAll();
	}
}
