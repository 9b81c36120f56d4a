package com.drarotro.easycapture.core.template;

/** Level a template was customised for. */
public enum CustomType {
	GENERIC, BUYER, THIRDPART
}
