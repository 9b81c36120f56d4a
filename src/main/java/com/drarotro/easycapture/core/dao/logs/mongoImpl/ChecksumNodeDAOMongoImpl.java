package com.drarotro.easycapture.core.dao.logs.mongoImpl;

import com.drarotro.easycapture.core.dao.logs.ChecksumNodeDAO;

/** Nothing reads or writes the log checksums through it yet: it stores nothing. */
public class ChecksumNodeDAOMongoImpl implements ChecksumNodeDAO {
}
