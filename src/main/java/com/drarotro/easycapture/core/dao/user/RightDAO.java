package com.drarotro.easycapture.core.dao.user;

/** Bound for the rights; nothing reads or writes them through it yet. */
public interface RightDAO {
}
