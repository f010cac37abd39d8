/*
 * Checks that CacheCleaner.destroy clears a memcached-backed cache and the default in-process
 * cache made by CacheFactory. It stores a value in each, reads it back, then expects null from
 * both after destroy.
 */
package com.al.crm.nosql.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import org.junit.Test;

public class CacheCleanerTest {

	@Test
	public void destroysEveryCacheTheFactoryMade() throws Exception {
		ICache mem = CacheFactory.getInstance().getCache("svc-memcached.properties");
		ICache local = CacheFactory.getInstance().getCache();
		// A random key keeps entries from earlier runs on the shared memcached server from
		// affecting the result.
		String key = "cleaner-" + UUID.randomUUID();
		mem.put(key, "m", 60);
		local.put(key, "l");
		assertEquals("m", mem.get(key));
		assertEquals("l", local.get(key));
		new CacheCleaner().destroy();
		assertNull(mem.get(key));
		assertNull(local.get(key));
	}
}
