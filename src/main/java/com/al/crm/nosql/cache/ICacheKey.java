package com.al.crm.nosql.cache;

/**
 * Addresses an entry by name plus an optional group id.
 */
public interface ICacheKey {

	/**
	 * @return null if this key hasn't a group id
	 */
	String getKeyGroupId();

	/**
	 * @return key name
	 */
	String getKey();
}
