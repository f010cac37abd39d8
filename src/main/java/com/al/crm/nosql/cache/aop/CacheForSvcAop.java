/*
 * Configures the application cache for service-method results. Keys are built from the target
 * object's class name, the method name, the arguments and a suffix; settings come from
 * svcResCache.* properties; asynchronous caching runs through an AsynchronizedCacheTask. Only the
 * result itself is stored, with no extra entries.
 */
package com.al.crm.nosql.cache.aop;

import com.al.crm.nosql.cache.AbstractCacheForApp;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.ICacheKey;
import com.al.crm.nosql.cache.util.thread.AbstractInfiniteLoopTask;

import java.util.Properties;

import org.aspectj.lang.JoinPoint;

public class CacheForSvcAop extends AbstractCacheForApp {
	public CacheForSvcAop() {
		super("default");
	}

	public CacheForSvcAop(String id) {
		super(id);
	}

	/**
	 * @see AbstractCacheForApp#extractCacheKey(Object)
	 * @param key JoinPoint object
	 * @return SvcCacheKey object
	 */
	@Override
	protected ICacheKey extractCacheKey(Object key) {
		// The key must be a JoinPoint or the cast throws ClassCastException; the target's runtime
		// class is used, so calls on different implementing classes get different keys.
		JoinPoint jp = (JoinPoint) key;

		return new SvcCacheKey(jp.getTarget().getClass().getName(), jp
				.getSignature().getName(), jp.getArgs(),
				getKeySuffixFromStaticClassAttr());
	}

	/**
	 * @see com.al.crm.nosql.cache.AbstractCacheForApp#handleProperties(java.util.Properties)
	 */
	@Override
	protected void handleProperties(Properties props) {
		// Base settings are applied first, then each svcResCache.* entry that is present; absent
		// entries leave the current value untouched.
		super.handleProperties(props);

		if (props.getProperty("svcResCache.cacheObjDir") != null) {
			setCacheObjDir(props.getProperty("svcResCache.cacheObjDir"));
		}

		if (props.getProperty("svcResCache.asynchronizedCache") != null) {
			setAsynchronizedCache(props
					.getProperty("svcResCache.asynchronizedCache"));
		}

		if (props.getProperty("svcResCache.maxSizePerObj") != null) {
			// Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException
			// out of this method; the other entries are passed on as strings.
			setMaxSizePerObj(Integer.parseInt(props
					.getProperty("svcResCache.maxSizePerObj")));
		}

		if (props.getProperty("svcResCache.minAsynThreads") != null) {
			setMinAsynThreads(props.getProperty("svcResCache.minAsynThreads"));
		}

		if (props.getProperty("svcResCache.maxAsynThreads") != null) {
			setMaxAsynThreads(props.getProperty("svcResCache.maxAsynThreads"));
		}

		if (props.getProperty("svcResCache.needCount") != null) {
			setNeedCount(props.getProperty("svcResCache.needCount"));
		}

		if (props.getProperty("svcResCache.cacheCountSubDir") != null) {
			setCacheCountSubDir(props.getProperty("svcResCache.cacheCountSubDir"));
		}

		if (props.getProperty("svcResCache.keySuffix.staticClassAttr") != null) {
			setStaticClassAttrOfKeySuffix(props.getProperty("svcResCache.keySuffix.staticClassAttr"));
		}
	}

	/**
	 * @see AbstractCacheForApp#newAsynchronizedCacheTask(
	 *      AbstractCacheForApp)
	 * @param cacheForApp {@link AbstractCacheForApp}
	 * @return AsynchronizedCacheTask object
	 */
	@Override
	protected AbstractInfiniteLoopTask newAsynchronizedCacheTask(
			AbstractCacheForApp cacheForApp) {
		// The parameter is not used; this instance is passed to the task instead.
		return new AsynchronizedCacheTask(this);
	}

	/**
	 * @see AbstractCacheForApp#putOtherIntoCache(ICacheKey, ICache)
	 * @param cacheKey {@link ICacheKey}
	 * @param cache {@link ICache}
	 */
	@Override
	protected void putOtherIntoCache(ICacheKey cacheKey, ICache cache) {
		// nothing besides the object itself is cached for service results
	}
}
