/*
 * Exercises the memcached cache from memcached.properties: JSON round trips of objects, lists and
 * numbers, expiry, counters and top-count lists, member sets including concurrent adds, batch
 * removal and flush, and a Kryo cache from memcached-kryo.properties. Keys live under a directory
 * named with nanoTime, so a run does not meet an earlier run's data. One cache is shared by every
 * test, waits to be seen alive before any of them, and is destroyed after all of them.
 * RedisCacheTest reuses waitAlive, Item and keys.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * memcached back end against the memcached server on loopback (memcached.properties)
 */
public class MemcachedCacheTest {

	static ICache cache;

	static String dir = "/MC_TEST_" + System.nanoTime() + "/";

	/**
	 * Value type for round trips. equals compares name and qty so that a deserialised copy
	 * matches, and hashCode uses qty alone, which stays consistent with equals.
	 */
	public static class Item {
		String name;
		int qty;

		Item(String name, int qty) {
			this.name = name;
			this.qty = qty;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Item && name.equals(((Item) o).name) && qty == ((Item) o).qty;
		}

		@Override
		public int hashCode() {
			return qty;
		}
	}

	@BeforeClass
	public static void connect() throws Exception {
		cache = CacheFactory.getInstance().getCache("memcached.properties");
		waitAlive(cache);
	}

	static void waitAlive(ICache cache) throws InterruptedException {
		// Polls every 200 ms for up to 15 s; the final assert reports failure if the cache was
		// never seen alive.
		long deadline = System.currentTimeMillis() + 15000;
		while (!cache.isAlive("any") && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertTrue("status monitor saw the server alive", cache.isAlive("any"));
	}

	@AfterClass
	public static void destroy() {
		cache.destroy();
	}

	@Test
	public void objectsRoundTripAsJson() throws Exception {
		cache.put(dir, "item", new Item("pen", 3));
		assertEquals(new Item("pen", 3), cache.get(dir, "item"));
		assertEquals(new Item("pen", 3), cache.get(dir, "item", Item.class));
		// The raw stored form is a string with a "clz" field, so objects are kept as JSON that
		// carries a class name.
		assertTrue(((String) cache.getRawData(dir, "item")).contains("\"clz\""));

		cache.put(dir + "list", Arrays.asList(new Item("a", 1), new Item("b", 2)));
		assertEquals(Arrays.asList(new Item("a", 1), new Item("b", 2)), cache.get(dir + "list"));

		cache.put(dir, "n", Integer.valueOf(42));
		assertEquals(Integer.valueOf(42), cache.get(dir, "n", Integer.class));

		assertTrue(cache.remove(dir, "item"));
		assertNull(cache.get(dir, "item"));

		// A 1 second lifetime read back at once must still be there; sleeping 2100 ms leaves
		// margin for expiry.
		cache.put(dir, "short", "lived", 1);
		assertEquals("lived", cache.get(dir, "short"));
		Thread.sleep(2100);
		assertNull(cache.get(dir, "short"));
	}

	@Test
	public void countersAndTopCounts() {
		String cnt = dir + "CNT/";
		// A new counter incremented by 5 reads 5, incr makes it 6, and decr by 2 leaves 4.
		assertEquals(5, cache.incr(cnt, "k1", 5));
		assertEquals(6, cache.incr(cnt, "k1"));
		assertEquals(4, cache.decr(cnt, "k1", 2));
		cache.incr(cnt, "k2", 9);
		cache.incr(cnt, "k3", 1);
		assertEquals(4, cache.getKeyCount(cnt, "k1"));

		// Counts are k1 4, k2 9 and k3 1, so ascending order is k3, k1, k2.
		List<KeyCount> asc = cache.listTopCount(cnt, 0, 0, -1);
		assertEquals(Arrays.asList("k3", "k1", "k2"), keys(asc));
		// This overload is expected to give the highest counts first, limited to two entries: k2
		// 9, then k1 4.
		List<KeyCount> desc = cache.listTopCount(cnt, 1, true, 0, 2);
		assertEquals(Arrays.asList("k2", "k1"), keys(desc));
		assertEquals(9, desc.get(0).getCount());

		cache.removeKeyCount(cnt, "k2");
		// After removeKeyCount, the listing holds full keys with the directory prefix, and only
		// for k1 and k3.
		assertEquals(new HashSet<String>(Arrays.asList(cnt + "k1", cnt + "k3")),
				new HashSet<String>(cache.listKeys(cnt, null, null, true, 0, -1)));
	}

	/**
	 * Keeps the order of the KeyCount list so that tests can compare orderings.
	 */
	static List<String> keys(List<KeyCount> kcs) {
		String[] keys = new String[kcs.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = kcs.get(i).getKey();
		}
		return Arrays.asList(keys);
	}

	@Test
	public void memberSets() {
		String set = dir + "SET";
		cache.sadd(set, "a");
		cache.sadd(set, Arrays.asList("b", "a", "c"));
		cache.srem(set, "b");
		assertEquals(new HashSet<String>(Arrays.asList("a", "c")), new HashSet<String>(cache.getMembers(set)));

		// members that are the tail of others
		String ids = dir + "IDS";
		cache.sadd(ids, "11");
		cache.sadd(ids, "22");
		cache.sadd(ids, "1");
		// Adding "1" again must leave one copy, and removing "2" must not touch "22", so the
		// result is 11, 22, 1 and 3.
		cache.sadd(ids, Arrays.asList("1", "2", "3"));
		cache.srem(ids, "2");
		assertEquals(new HashSet<String>(Arrays.asList("11", "22", "1", "3")), new HashSet<String>(cache.getMembers(ids)));
	}

	@Test
	public void concurrentAddsToNewSetKeepBothMembers() throws Exception {
		// Each round uses a fresh set that does not exist yet, so two threads race to create it,
		// and both members must survive.
		for (int round = 0; round < 5; round++) {
			final String set = dir + "NEW" + round;
			Thread other = new Thread() {
				public void run() {
					cache.sadd(set, "a");
				}
			};
			other.start();
			cache.sadd(set, "b");
			other.join();
			assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(cache.getMembers(set)));
		}
	}

	@Test
	public void batchRemoveAndFlush() {
		cache.put(dir, "x", "1");
		cache.put(dir, "y", "2");
		cache.put(dir, "z", "3");
		cache.batchRemove(dir, Arrays.asList("x", "y"));
		assertNull(cache.get(dir, "x"));
		assertNull(cache.get(dir, "y"));
		assertEquals("3", cache.get(dir, "z"));
		// removeAll flushes the whole store, not just keys under dir, so z disappears too.
		cache.removeAll();
		assertNull(cache.get(dir, "z"));
	}

	@Test
	public void kryoSerializerWithSizeLimit() throws Exception {
		ICache kryo = CacheFactory.getInstance().getCache("memcached-kryo.properties");
		kryo.put(dir, "kryo", new Item("ink", 7), -1, 1);
		assertEquals(new Item("ink", 7), kryo.get(dir, "kryo"));
		assertEquals(new Item("ink", 7), kryo.get(dir, "kryo", Item.class));
		kryo.put(dir, "kryoList", Arrays.asList("p", "q"), -1, 1);
		assertEquals(Arrays.asList("p", "q"), kryo.get(dir, "kryoList"));
		assertFalse(kryo.get(dir, "kryo") instanceof String);
	}
}
