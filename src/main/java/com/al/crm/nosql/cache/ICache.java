/*
 * Declares the operations every cache backend provides: typed, raw and byte-array reads, writes
 * with optional expiry and version, conditional put, removal, expiry control, counters, key
 * listing and counting, string sets, top-count queries, server listing and liveness checks. Most
 * operations come as a pair, with and without a groupId.
 */
package com.al.crm.nosql.cache;

import java.util.Collection;
import java.util.List;

public interface ICache {
	/**
	 * Loaded by CacheFactory when no file name, or null, is given.
	 */
	public static final String DEFAULT_PROPERTIES_FILE_NAME = "cachePlatform.properties";
	public static final String DEFAULT_CACHE_BACKEND = "memcached";
	/**
	 * CacheFactory compares cache.backend with the redis, memcached and proxy names, ignoring
	 * case.
	 */
	public static final String CACHE_BACKEND_REDIS = "redis";
	public static final String CACHE_BACKEND_MEMCACHED = "memcached";
	public static final String CACHE_BACKEND_PROXY = "proxy";

	/* get value operation */
	<T> T get(String key, Class<T> clazz);
	<T> T get(String key, String groupId, Class<T> clazz);
	Object get(String key);
	byte[] get(byte[] key);
	Object get(String key, String groupId);
	Object getRawData(String key);
	Object getRawData(String key, String groupId);

	/* put value operation */

	void put(String key, Object value, int expireTime, int version);
	void put(String key, String groupId, Object value, int expireTime, int version);

	void put(String key, Object value);
	void put(String key, String groupId, Object value);

	void put(String key, Object value, int expireTime);
	void put(String key, String groupId, Object value, int expireTime);

	boolean putIfNotExists(String key, Object value);

	boolean remove(String key);
	boolean remove(String key, String groupId);
	void removeAll();

	void setExpireTime(String key, int expireTime);
	void setExpireTime(String key, String groupId, int expireTime);
	int getExpireTime(String key);
	int getExpireTime(String key, String groupId);

	long incr(String key);
	long incr(String key, String groupId);
	long incr(String key, long delta);
	long incr(String key, String groupId, long delta);

	long decr(String key);
	long decr(String key, String groupId);
	long decr(String key, long delta);
	long decr(String key, String groupId, long delta);
	int getMaxKeyLen();

	List<String> listKeys(String keyPrefix, List<String> result, String groupId, boolean withCount, int start, int count);
	List<String> listKeys(String keyPrefix, List<String> result, String groupId, int start, int count);
	long getKeyCount(String key);
	long getKeyCount(String key, String groupId);
	void removeKeyCount(String key, String groupId);
	void removeKeyCount(String key);
	void sadd(String key, String member);

	void sadd(String key, List<String> members);
	void srem(String key, String member);
	Collection<String> getMembers(String key);
	List<KeyCount> listTopCount(String groupId, int top, int offset, int window);
	List<KeyCount> listTopCount(String groupId, int top, boolean desc, int offset, int window);

	void batchRemove(String groupId, List<String> keys);
	String[] getServers();
	/**
	 * CacheFactory.destroy calls this on each stored cache except JDK dynamic proxies, logging
	 * anything it throws.
	 */
	void destroy();
	/**
	 * method used to test if the cache instance is alive
	 */
	boolean isAlive(String key);
	boolean isAlive(String key, String groupId);

	String getCacheBackend();
	ICache getCurrentCache();
}
