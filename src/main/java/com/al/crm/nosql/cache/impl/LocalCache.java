/*
 * Keeps cached values in this JVM's memory, in a synchronized LRUMap that holds at most 2000
 * entries and drops the least recently used one when a new key arrives. Every read runs under the
 * read lock and every write, remove or clear under the write lock of one ReentrantReadWriteLock,
 * so gets can overlap but never a put. Keys given with a dir are combined through genCacheKey, and
 * the same call is used by get, put and remove, so a value stored with a dir is found only with
 * that dir.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.LRUMap;

/**
 * 本地cache实现，使用容量为2000的{@link LRUMap}作为缓存机制，不需要连接缓存服务，不需要网络通信。
 */
public class LocalCache extends AbstractCache implements ICache
{
	// LRUMap的get也会调整顺序，读锁下并发get需由同步的Map保护
	private Map cache = Collections.synchronizedMap(new LRUMap(2000));
	/**
	 * Gets share the read lock and run side by side; puts, removes and destroy take the write lock
	 * and wait for every reader to finish. The synchronized wrapper still serializes the map calls
	 * themselves, because a get moves its entry to most recently used.
	 */
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	public LocalCache() throws IOException{
		super();
	}
	public LocalCache(String propFile) throws IOException {
		super(propFile);
	}
	
	public LocalCache(Properties props) {
		super(props);
	}
	
	/**
	 * Nothing is read from props, because the map is already built when the field is initialized.
	 */
	@Override
	protected void init(Properties props) {

	}
	
	/**
	 * A key that was never stored, or was already evicted, gives null.
	 */
	public Object get(String key) {
		readWriteLock.readLock().lock();
		try {
			return cache.get(key);
		} finally {
			readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * The stored key comes from genCacheKey(dir, key), the same call the dir variants of put and
	 * remove use.
	 */
	public Object get(String dir, String key) {
		readWriteLock.readLock().lock();
		try {
			return cache.get(genCacheKey(dir, key));
		} finally {
			readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Putting an existing key replaces its value; a new key may evict the least recently used
	 * entry, so the 2001st distinct key pushes out the oldest untouched one.
	 */
	public void put(String key, Object value) {
		readWriteLock.writeLock().lock();
		try {
			cache.put(key, value);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	public void put(String dir,String key, Object value) {
		readWriteLock.writeLock().lock();
		try {
			cache.put(genCacheKey(dir, key), value);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * expireTime and maxSizePerObj are not used, so the entry stays until the LRU limit evicts it
	 * or it is removed.
	 */
	public void put(String key, Object object, int expireTime,
			int maxSizePerObj) {
		readWriteLock.writeLock().lock();
		try {
			cache.put(key, object);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	public void put(String dir,String key, Object object, int expireTime,
			int maxSizePerObj) {
		readWriteLock.writeLock().lock();
		try {
			cache.put(genCacheKey(dir, key), object);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * expireTime is not used here either; the result is the same as put(key, object).
	 */
	public void put(String key, Object object, int expireTime) {
		readWriteLock.writeLock().lock();
		try {
			cache.put(key, object);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}
	
	public void put(String dir,String key, Object object, int expireTime) {
		readWriteLock.writeLock().lock();
		try {
			cache.put(genCacheKey(dir, key), object);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * The result is true whether or not the key was present.
	 */
	public boolean remove(String key) {
		readWriteLock.writeLock().lock();
		try {
			cache.remove(key);
		} finally {
			readWriteLock.writeLock().unlock();
		}
		return true;
	}
	
	public boolean remove(String dir,String key) {
		readWriteLock.writeLock().lock();
		try {
			cache.remove(genCacheKey(dir, key));
		} finally {
			readWriteLock.writeLock().unlock();
		}
		return true;
	}

	public long decr(String key) {
		return 0;
	}

	public long decr(String dir,String key) {
		return 0;
	}

	public long decr(String key, long value) {
		return 0;
	}

	public long decr(String dir,String key, long value) {
		return 0;
	}

	/**
	 * Clears all entries under the write lock, so no get sees a half-cleared map.
	 */
	public void destroy() {
		readWriteLock.writeLock().lock();
		try {
			cache.clear();
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * clazz is not used for a check; the unchecked cast means a value of another type fails with
	 * ClassCastException only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> clazz) {
		readWriteLock.readLock().lock();
		try {
			return (T)cache.get(key);
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String dir,String key, Class<T> clazz) {
		readWriteLock.readLock().lock();
		try {
			return (T)cache.get(genCacheKey(dir, key));
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	public int getExpireTime(String key) {
		return 0;
	}
	
	public int getExpireTime(String dir,String key) {
		return 0;
	}

	public long getKeyCount(String dir,String key) {
		return 0;
	}
	
	public long getKeyCount(String key) {
		return 0;
	}

	public int getMaxKeyLen() {
		return 0;
	}

	public Object getRawData(String key) {
		return null;
	}
	
	public Object getRawData(String dir,String key) {
		return null;
	}

	public String[] getServers() {
		return null;
	}

	public long incr(String key) {
		return 0;
	}
	
	public long incr(String dir,String key) {
		return 0;
	}

	public long incr(String key, long value) {
		return 0;
	}

	public long incr(String dir,String key, long value) {
		return 0;
	}

	/**
	 * There is no server behind this cache, so any key counts as alive.
	 */
	public boolean isAlive(String key) {
		return true;
	}
	
	public boolean isAlive(String dir,String key) {
		return true;
	}

	public List<String> listKeys(String dir,List<String> excludeSubDirs , String keyWord, boolean refresh, int offset, int limit) {
		return null;
	}
	
	public List<String> listKeys(String dir, List<String> excludeSubDirs,String keyWord, int offset, int limit) {
		return null;
	}
	
	public List<String> listSelectIds(String dir, String table) {
		return null;
	}
	
	
	public List<KeyCount> listTopCount(String dir, int sortFlag, boolean refresh, int offset,
			int limit) {
		return null;
	}

	public List<KeyCount> listTopCount(String dir, int sortFlag, int offset,
			int limit) {
		return null;
	}

	public void removeKeyCount(String dir,String key) {

	}

	public void removeKeyCount(String key) {

	}

	public void setExpireTime(String key, int expireTime) {

	}
	
	public void setExpireTime(String dir,String key, int expireTime) {

	}

	@Override
	protected String getServerPort(String server) {
		return null;
	}

	@Override
	protected String getServerPortByKey(String key) {
		return null;
	}

	@Override
	protected Object getValue(Object key) {
		return null;
	}

	@Override
	protected List<String> reGetListKeys(String dir,String keyWord) {
		return null;
	}

	@Override
	protected void setValue(String key, Object value, int expireTime) {

	}
	
	public void sadd(String key,String member){
		
	}
	
	public void sadd(String key,List<String> memList){
		
	}
	
	public void srem(String key,String member){
		
	}
	
	public Collection<String> getMembers(String key){
		return null;
	}
	
	public void batchRemove(String dir,List<String> keyList){
		
	}
	
	public void removeAll(){
		cache.clear();
	}
	
	/**
	 * Tells callers this backend is the in-memory one.
	 */
	public String getCacheBackend(){
		return "local";
	}
	
	public boolean putIfNotExists(String key, Object object){
		
		return false;
	}
}
