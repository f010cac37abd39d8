/*
 * Checks that the memcached and Redis caches, built from the switch settings files, keep separate
 * master and standby stores and follow the global CACHE_DB_SWITCH setting. The steps depend on
 * their order: write under master, expect nothing under standby and write there, then switch back
 * and forth and expect each store's own value.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.al.common.context.PropertyHolder;
import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class CacheDbSwitchTest {

	@Test
	public void switchesToStandbyAndBack() throws Exception {
		List<ICache> caches = Arrays.asList(CacheFactory.getInstance().getCache("switch-memcached.properties"),
				CacheFactory.getInstance().getCache("switch-redis.properties"));
		// A random key keeps leftovers from earlier runs from satisfying the assertNull under
		// standby.
		String key = "switch-" + UUID.randomUUID();
		for (ICache c : caches) {
			c.put(key, "on master", 60);
		}
		// setProperty calls every registered listener before it returns, so the caches are
		// expected to have switched by the next read.
		PropertyHolder.setProperty("CACHE_DB_SWITCH", "standby");
		for (ICache c : caches) {
			assertNull(c.get(key));
			c.put(key, "on standby", 60);
		}
		PropertyHolder.setProperty("CACHE_DB_SWITCH", "master");
		for (ICache c : caches) {
			assertEquals("on master", c.get(key));
		}
		PropertyHolder.setProperty("CACHE_DB_SWITCH", "standby");
		for (ICache c : caches) {
			assertEquals("on standby", c.get(key));
		}
	}
}
