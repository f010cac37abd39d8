/*
 * Checks that CacheFactory hands out one client per distinct settings and uses an in-process
 * backend by default. A second test checks that the in-process cache keeps its newest entries
 * after heavy concurrent reads.
 */
package com.al.crm.nosql.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.al.crm.nosql.cache.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CacheFactoryTest {

	@Test
	public void oneClientPerDistinctSettingsAndInProcessByDefault() throws Exception {
		ICache local = CacheFactory.getInstance().getCache();
		assertEquals("local", local.getCacheBackend());
		assertSame(local, CacheFactory.getInstance().getCache());

		ICache redis = CacheFactory.getInstance().getCache("redis.properties");
		assertNotSame(local, redis);
		// Loading the same settings as a Properties object rather than by file name must return
		// the same client, so identity follows the settings themselves.
		assertSame(redis, CacheFactory.getInstance().getCache(Utils.getProperties(getClass(), "redis.properties")));

		List<String> value = Arrays.asList("a", "b");
		local.put("/DIR/", "key", value);
		// assertSame shows the in-process cache returns the very object that was stored, not a
		// copy.
		assertSame(value, local.get("/DIR/", "key"));
		local.remove("/DIR/", "key");
		assertNull(local.get("/DIR/", "key"));
	}

	@Test
	public void inProcessCacheKeepsItsRecentEntriesAfterConcurrentReads() throws Exception {
		ICache local = CacheFactory.getInstance().getCache();
		for (int i = 0; i < 2000; i++) {
			local.put("old" + i, i);
		}
		Thread[] readers = new Thread[4];
		for (int t = 0; t < readers.length; t++) {
			readers[t] = new Thread(() -> {
				for (int i = 0; i < 200000; i++) {
					// Four threads repeatedly read the first 100 keys at once; in an
					// access-ordered map each read moves an entry, which is what the concurrency
					// exercises.
					local.get("old" + i % 100);
				}
			});
			readers[t].start();
		}
		for (Thread reader : readers) {
			reader.join();
		}
		// After 2500 new puts, the last 2000 (new500 to new2499) must still be present, so the
		// reads must not have disturbed the recency order.
		for (int i = 0; i < 2500; i++) {
			local.put("new" + i, i);
		}
		for (int i = 500; i < 2500; i++) {
			assertEquals(i, local.get("new" + i));
		}
	}
}
