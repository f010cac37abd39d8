/*
 * ICache implementation that sends almost every operation to a remote ICache through a Spring HTTP
 * invoker proxy. init builds that proxy from properties: the service URL, an optional routing
 * strategy whose current key is added to the URL, the HTTP connection count and the timeout. The
 * put and get methods inherited from AbstractCache still serialize locally and then pass stored
 * values through setValue/getValue to the remote put, getRawData and get(byte[]). Liveness checks,
 * port lookups and top-count listing are answered locally with fixed values.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;
import com.al.crm.nosql.cache.routing.ICacheRoutingStrategy;
import com.al.crm.nosql.cache.spring.MTHttpInvokerRequestExecutor;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class CacheProxy extends AbstractCache implements ICache {
	private ICache cacheProxy;

	private String serviceUrl;

	private ICacheRoutingStrategy cacheRoutingStrategy;

	/**
	 * super(properties) runs beforeInit and then init with these properties.
	 */
	public CacheProxy(Properties properties) {
		super(properties);

	}

	/**
	 * The implicit super() already loads the default properties file and runs beforeInit and init.
	 * This body then loads propFile and calls init again, which replaces the proxy; the inherited
	 * properties field still holds the default file.
	 */
	public CacheProxy(String propFile) throws IOException {
		Properties props = null;
		if (propFile != null) {
			props = Utils.getProperties(this.getClass(), propFile);
		} else {
			props = Utils.getProperties(this.getClass(),
					ICache.DEFAULT_PROPERTIES_FILE_NAME);
		}

		init(props);
	}

	@Override
	protected void init(Properties properties) {
		// Only the exact string "true" enables routing.
		final boolean enableRoute = "true".equals(properties
				.getProperty("cacheProxy.enableRoute"));
		// The strategy is created once, through its no-argument constructor. Later init calls
		// after a switch keep the existing instance. Loading failures become
		// IllegalArgumentException.
		if (enableRoute && cacheRoutingStrategy == null) {
			try {
				cacheRoutingStrategy = (ICacheRoutingStrategy) Class
						.forName(
								properties
										.getProperty("cache.routing.strategy"))
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(
						"CacheProxy init the cacheRoutingStrategy not found class["
								+ properties
										.getProperty("cache.routing.strategy")
								+ "]");
			} catch (InstantiationException e) {
				throw new IllegalArgumentException(
						"CacheProxy init the cacheRoutingStrategy error:"
								+ e.getMessage());
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(
						"CacheProxy init the cacheRoutingStrategy error:"
								+ e.getMessage());
			}
		}

		HttpInvokerProxyFactoryBean hpfb = new HttpInvokerProxyFactoryBean() {
			@Override
			public String getServiceUrl() {
				// With routing on, the URL is serviceUrl + "/" + the strategy's current key.
				// Example: key "db1" adds "/db1".
				if (enableRoute) {
					if (cacheRoutingStrategy == null) {
						throw new IllegalArgumentException(
								"Open CacheProxy enableRoute the cacheRoutingStrategy must not be null");
					}
					String dbkey = cacheRoutingStrategy.currentCacheKey();

					// Reads the field rather than a captured value, so setServiceUrl changes the
					// URL used from then on.
					return new StringBuffer(serviceUrl).append("/")
							.append(dbkey).toString();
				}

				return serviceUrl;
			}
		};

		hpfb.setServiceInterface(ICache.class);

		this.serviceUrl = properties.getProperty("cacheProxy.serviceUrl");
		hpfb.setServiceUrl(this.serviceUrl);

		MTHttpInvokerRequestExecutor httpInvokerRequestExecutor = null;

		// A missing or non-positive count uses the executor's default constructor. A non-numeric
		// value throws NumberFormatException.
		int maxConnections = -1;
		if (properties.getProperty("cacheProxy.http.maxConnections") != null) {
			maxConnections = Integer.parseInt(properties
					.getProperty("cacheProxy.http.maxConnections"));
		}
		if (maxConnections > 0) {
			httpInvokerRequestExecutor = new MTHttpInvokerRequestExecutor(
					maxConnections);
		} else {
			httpInvokerRequestExecutor = new MTHttpInvokerRequestExecutor();
		}
		hpfb.setHttpInvokerRequestExecutor(httpInvokerRequestExecutor);

		int timeout = -1;
		if (properties.getProperty("cacheProxy.http.timeout") != null) {
			timeout = Integer.parseInt(properties
					.getProperty("cacheProxy.http.timeout"));
		}
		// The timeout is applied only when it is positive.
		if (timeout > 0 && httpInvokerRequestExecutor != null) {
			httpInvokerRequestExecutor.setTimeout(timeout);
		}

		// The factory bean acts as the method interceptor, so each ICache call on the proxy
		// becomes an HTTP invocation.
		ProxyFactory proxyFactory = new ProxyFactory(ICache.class, hpfb);
		cacheProxy = (ICache) proxyFactory.getProxy();
	}

	public void batchRemove(String dir, List<String> keyList) {

		cacheProxy.batchRemove(dir, keyList);
	}

	public long decr(String key) {

		return cacheProxy.decr(key);
	}

	public long decr(String dir, String key) {

		return cacheProxy.decr(dir, key);
	}

	public long decr(String key, long value) {

		return cacheProxy.decr(key, value);
	}

	public long decr(String dir, String key, long value) {

		return cacheProxy.decr(dir, key, value);
	}

	@Override
	public void destroy() {
		// After this, forwarding methods have no proxy until init runs again, as the switch
		// listener does.
		cacheProxy = null;

	}

	public String getCacheBackend() {

		return ICache.CACHE_BACKEND_PROXY;
	}

	public int getExpireTime(String key) {

		return cacheProxy.getExpireTime(key);
	}

	public int getExpireTime(String dir, String key) {

		return cacheProxy.getExpireTime(dir, key);
	}

	public long getKeyCount(String dir, String key) {

		return cacheProxy.getKeyCount(dir, key);
	}

	public long getKeyCount(String key) {

		return cacheProxy.getKeyCount(key);
	}

	public int getMaxKeyLen() {

		return -1;
	}

	public Collection<String> getMembers(String key) {

		return cacheProxy.getMembers(key);
	}

	/**
	 * Forwards dir and key separately, so the remote side joins them. getValue instead sends a key
	 * that has already been joined.
	 */
	@Override
	public Object getRawData(String key) {

		return cacheProxy.getRawData(key);
	}

	@Override
	public Object getRawData(String dir, String key) {

		return cacheProxy.getRawData(dir, key);
	}

	@Override
	public String[] getServers() {

		return cacheProxy.getServers();
	}

	public long incr(String key) {

		return cacheProxy.incr(key);
	}

	public long incr(String dir, String key) {

		return cacheProxy.incr(dir, key);
	}

	public long incr(String key, long value) {

		return cacheProxy.incr(key, value);
	}

	public long incr(String dir, String key, long value) {

		return cacheProxy.incr(dir, key, value);
	}

	/**
	 * Always true; serverStatus is not consulted.
	 */
	@Override
	public boolean isAlive(String dir, String key) {

		return true;
	}

	@Override
	public boolean isAlive(String key) {

		return true;
	}

	@Override
	public List<String> listKeys(String dir, List<String> excludeSubDirs,
			String keyWord,boolean refresh, int offset, int limit) {

		return cacheProxy.listKeys(dir, excludeSubDirs, keyWord, refresh, offset,
				limit);
	}

	@Override
	public List<String> listKeys(String dir, List<String> excludeSubDirs,
			String keyWord, int offset, int limit) {

		return cacheProxy.listKeys(dir, excludeSubDirs, keyWord, offset, limit);
	}

	/**
	 * Returns null without contacting the remote cache.
	 */
	public List<KeyCount> listTopCount(String dir, int sortFlag, int offset,
			int limit) {

		return null;
	}

	public List<KeyCount> listTopCount(String dir, int sortFlag,
			boolean refresh, int offset, int limit) {

		return null;
	}

	public boolean remove(String key) {

		return cacheProxy.remove(key);
	}

	public boolean remove(String dir, String key) {

		return cacheProxy.remove(dir, key);
	}

	public void removeAll() {
		cacheProxy.removeAll();

	}

	public void removeKeyCount(String dir, String key) {
		cacheProxy.removeKeyCount(dir, key);

	}

	public void removeKeyCount(String key) {
		cacheProxy.removeKeyCount(key);
	}

	public void sadd(String key, String member) {
		cacheProxy.sadd(key, member);
	}

	public void sadd(String key, List<String> members) {
		cacheProxy.sadd(key, members);
	}

	public void setExpireTime(String key, int expireTime) {
		cacheProxy.setExpireTime(key, expireTime);

	}

	public void setExpireTime(String dir, String key, int expireTime) {
		cacheProxy.setExpireTime(dir, key, expireTime);
	}

	public void srem(String key, String member) {
		cacheProxy.srem(key, member);
	}

	public boolean putIfNotExists(String key, Object object) {
		return cacheProxy.putIfNotExists(key, object);
	}

	/**
	 * Returns null; the isAlive overrides do not use it.
	 */
	@Override
	protected String getServerPort(String server) {

		return null;
	}

	@Override
	protected String getServerPortByKey(String key) {

		return null;
	}

	/**
	 * byte[] keys, used for Kryo reads, go to the remote get(byte[]). Other keys go to the remote
	 * getRawData, so the value comes back without remote deserialization. A null key gives null.
	 */
	@Override
	protected Object getValue(Object key) {
		if (key != null) {
			if (key instanceof byte[]) {
				return cacheProxy.get((byte[]) key);
			} else {
				return cacheProxy.getRawData(key.toString());
			}
		}
		return null;
	}

	@Override
	protected List<String> reGetListKeys(String dir, String keyWord) {

		// Not reached through listKeys, since both listKeys overloads forward to the remote cache.
		return null;
	}

	@Override
	protected void setValue(String key, Object value, int expireTime) {
		// The value has already been converted by toStoreValue, and the key already carries its
		// dir.
		cacheProxy.put(key, value,expireTime);
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

}
