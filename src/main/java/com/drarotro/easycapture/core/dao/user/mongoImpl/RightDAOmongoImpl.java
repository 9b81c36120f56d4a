package com.drarotro.easycapture.core.dao.user.mongoImpl;

import com.drarotro.easycapture.core.dao.user.RightDAO;

/** Nothing reads or writes the rights through it yet: it stores nothing. */
public class RightDAOmongoImpl implements RightDAO {
}
