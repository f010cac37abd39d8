/*
 * Checks that a routed cache from route-redis.properties keeps values apart per database, chosen
 * by the static Db.name. A value put under "a" is read back under "a" and is absent under "b".
 * With no name, the cache is expected to fall back to the first database and find the value again.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.routing.ICacheRoutingStrategy;

import java.util.UUID;

import org.junit.Test;

public class RouteCacheTest {

	/**
	 * Routing strategy that returns a static name, so the test picks the database by assigning
	 * Db.name before each call.
	 */
	public static class Db implements ICacheRoutingStrategy {
		static String name;

		public String currentCacheKey() {
			return name;
		}
	}

	@Test
	public void readsUnderTheDatabaseItWasPutIn() throws Exception {
		ICache cache = CacheFactory.getInstance().getCache("route-redis.properties");
		// A random key keeps earlier runs' data from answering any of the reads.
		String key = "route-" + UUID.randomUUID();
		Db.name = "a";
		cache.put(key, "va", 60);
		assertEquals("va", cache.get(key));
		Db.name = "b";
		assertNull(cache.get(key));
		Db.name = null;
		assertEquals("first database by default", "va", cache.get(key));
	}
}
