package com.drarotro.easycapture.core.dao.template;

import com.drarotro.easycapture.core.template.TypeIndexModel;

/** The index type models offered when an index is added to a template. */
public interface TypeIndexModelDAO {

	Iterable<TypeIndexModel> getAll();
}
