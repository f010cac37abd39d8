/*
 * Creates and shares cache instances built from property sets, through one lazily created factory.
 * A properties file is loaded, passed through Utils.overrideFromUniConfig, then hashed to find an
 * existing cache or to build a new one whose type comes from the properties. destroy shuts down
 * the stored caches and empties the map, so later requests build new ones.
 */
package com.al.crm.nosql.cache;

import com.al.crm.nosql.cache.impl.CacheProxy;
import com.al.crm.nosql.cache.impl.LocalCache;
import com.al.crm.nosql.cache.impl.MemcachedCache;
import com.al.crm.nosql.cache.impl.RedisCache;
import com.al.crm.nosql.cache.impl.RouteCache;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheFactory {
	private static Logger logger = LoggerFactory.getLogger(CacheFactory.class);
	/**
	 * Keyed by Properties.hashCode(), which depends on the entries, so property sets with equal
	 * contents reuse one cache.
	 */
	private Map<Integer, ICache> caches = new ConcurrentHashMap<Integer, ICache>();

	/**
	 * volatile so the unlocked check in getInstance sees a fully built factory.
	 */
	private static volatile CacheFactory factory = null;

	private static byte[] lockGetInstance = new byte[0];
	private static byte[] lockGetCache = new byte[0];

	private static ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(2);

	// cache server status monitor thread pool, to monitor cache servers status, such as good or bad
	public static ScheduledExecutorService getStatusMonitorTreadPools() {
		return scheduled;
	}

	private CacheFactory() {
	}

	public static CacheFactory getInstance() {
		if (factory == null) {
			synchronized (lockGetInstance) {
				if (factory == null) {
					factory = new CacheFactory();
				}
			}
		}

		return factory;
	}

	public ICache getCache() throws IOException {
		return getCache(ICache.DEFAULT_PROPERTIES_FILE_NAME);
	}

	/**
	 * A null name falls back to DEFAULT_PROPERTIES_FILE_NAME.
	 */
	public ICache getCache(String propFile) throws IOException {
		Properties props = null;
		if (propFile != null) {
			props = Utils.getProperties(getClass(), propFile);
		} else {
			props = Utils.getProperties(getClass(), ICache.DEFAULT_PROPERTIES_FILE_NAME);
		}

		return getCache(props);
	}

	public ICache getCache(Properties props) {
		if (props == null) {
			throw new IllegalArgumentException("getCache the props must not be null");
		}
		// Holding the lock across lookup and construction keeps two threads with equal properties
		// from each building a cache.
		synchronized (lockGetCache) {
			try {
				// Runs before the hash is taken, so any entries it changes count toward the key; a
				// failure is only logged and the properties are used as they are.
				Utils.overrideFromUniConfig(props);
			} catch (Exception e) {
				logger.error("getCache error", e);
			}

			int hashcode = props.hashCode();
			ICache cacheObj = this.caches.get(hashcode);
			if (cacheObj != null) {
				return cacheObj;
			}

			ICache cache = null;

			// A RouteCache key takes precedence; otherwise cache.backend, compared ignoring case,
			// picks redis, memcached or proxy, and a missing or other value, e.g. no cache.backend
			// at all, gives LocalCache.
			String cache_db_keys = props.getProperty(RouteCache.cache_db_keys);
			if (cache_db_keys != null) {
				cache = new RouteCache(props);
			} else {
				String backend = props.getProperty("cache.backend");
				if (ICache.CACHE_BACKEND_REDIS.equalsIgnoreCase(backend)) {
					cache = new RedisCache(props);
				} else if (ICache.CACHE_BACKEND_MEMCACHED.equalsIgnoreCase(backend)) {
					cache = new MemcachedCache(props);
				} else if (ICache.CACHE_BACKEND_PROXY.equalsIgnoreCase(backend)) {

					cache = new CacheProxy(props);
				} else {
					// by default, use local cache
					cache = new LocalCache(props);
				}
			}

			this.caches.put(props.hashCode(), cache);

			return cache;
		}
	}

	public Collection<ICache> getCaches() {
		return this.caches.values();
	}

	public void destroy() {
		for (ICache cache : this.caches.values()) {
			// proxy instances are skipped so they are not destroyed
			if (!cache.getClass().getName().contains("$Proxy")) {
				try {
					cache.destroy();
				} catch (Exception e) {
					logger.error("Can't destroy cache instance of {}", cache.getClass().getName(), e);
				}
			}
		}
		// 已销毁的缓存不再返回给调用者
		this.caches.clear();
	}
}
