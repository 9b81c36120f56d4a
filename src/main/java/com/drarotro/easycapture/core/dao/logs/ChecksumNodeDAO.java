package com.drarotro.easycapture.core.dao.logs;

/** Bound for the log checksums; nothing reads or writes them through it yet. */
public interface ChecksumNodeDAO {
}
