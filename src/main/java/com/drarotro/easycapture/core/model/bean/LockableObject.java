package com.drarotro.easycapture.core.model.bean;

/** What the user can lock on a document so that a new interpretation keeps it. */
public enum LockableObject {
	TEMPLATE, THIRDPART
}
