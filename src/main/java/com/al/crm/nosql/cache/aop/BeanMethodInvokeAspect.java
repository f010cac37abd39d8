/*
 * Wraps an intercepted method call with a read-through cache: a cached value is returned when one
 * exists, otherwise the method runs and any non-null result is stored. Cache failures on either
 * side are logged and never stop the call itself.
 */
package com.al.crm.nosql.cache.aop;

import com.al.crm.nosql.cache.AbstractCacheForApp;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class BeanMethodInvokeAspect {
	private static Logger log = LoggerFactory.getLogger(BeanMethodInvokeAspect.class);

	private AbstractCacheForApp cache = null;

	public AbstractCacheForApp getCache() {
		return this.cache;
	}

	public void setCache(AbstractCacheForApp cache) {
		this.cache = cache;
	}

	public Object invokeMethodUseCache(ProceedingJoinPoint pjp)
			throws Throwable {
		try {
			// If setCache was never called, the NullPointerException is caught here and again on
			// the put, so the method still runs, only with logged errors.
			Object cacheObj = this.cache.getObject(pjp);
			if (cacheObj != null) {
				return cacheObj;
			}
		} catch (Throwable t) {
			log.error("Can't get data from cache!!!", t);
		}

		// Exceptions from the target method propagate unchanged, and a null result is never
		// cached, so such calls run every time.
		Object retVal = pjp.proceed();

		try {
			if (retVal != null) {
				this.cache.putObject(pjp, retVal);
			}
		} catch (Throwable t) {
			log.error("Can't put data into cache!!!", t);
		}

		return retVal;
	}
}
