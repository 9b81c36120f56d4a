/*
 * A generic, mutable key/value pair bean; JSON properties it doesn't know are ignored when it is
 * read.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A key and its value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OBPairValue<K, V> {

	private K key;
	private V value;

	/**
	 * Jackson needs this: it builds the pair empty, then fills it through the setters.
	 */
	public OBPairValue() {
	}

	public OBPairValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}
}
