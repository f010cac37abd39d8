/*
 * Serializable pair of a key and its long counter, filled through setters, for example by
 * RedisCache.listTopCount from sorted-set entries and their scores.
 */
package com.al.crm.nosql.cache;

import java.io.Serializable;

public class KeyCount implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private long count;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
