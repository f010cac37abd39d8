/*
 * Runs the Redis cache from redis.properties through object round trips, put-if-absent, reading
 * and changing expiry, counters and top counts, sets, filtered key listing, batch removal and
 * flush, and a Kryo cache from redis-kryo.properties. connect empties the store before waiting for
 * it to be seen alive, so the tests start with no keys. destroy shuts down the whole factory and
 * not only this cache. Item and keys come from MemcachedCacheTest.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.impl.MemcachedCacheTest.Item;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Redis back end against the redis-server on loopback, database 1 (redis.properties)
 */
public class RedisCacheTest {

	static ICache cache;

	static String dir = "/RD_TEST/";

	@BeforeClass
	public static void connect() throws Exception {
		cache = CacheFactory.getInstance().getCache("redis.properties");
		cache.removeAll();
		MemcachedCacheTest.waitAlive(cache);
	}

	@AfterClass
	public static void destroy() {
		CacheFactory.getInstance().destroy();
	}

	@Test
	public void objectsRoundTripWithExpiry() throws Exception {
		// The cache is expected to report exactly one server, the loopback Redis.
		assertArrayEquals(new String[] { "127.0.0.1:6379" }, cache.getServers());
		cache.put(dir, "item", new Item("pen", 3));
		assertEquals(new Item("pen", 3), cache.get(dir, "item"));
		assertEquals(new Item("pen", 3), cache.get(dir, "item", Item.class));
		cache.put(dir + "list", Arrays.asList(new Item("a", 1), new Item("b", 2)));
		assertEquals(Arrays.asList(new Item("a", 1), new Item("b", 2)), cache.get(dir + "list"));
		assertTrue(cache.remove(dir, "item"));
		assertNull(cache.get(dir, "item"));

		// Only the first putIfNotExists stores and returns true; the second returns false and
		// leaves "first" in place.
		assertTrue(cache.putIfNotExists("once", "first"));
		assertFalse(cache.putIfNotExists("once", "second"));
		assertEquals("first", cache.get("once"));

		cache.put(dir, "short", "lived", 100);
		// Read back right after a 100 s put, the remaining lifetime must exceed 90. setExpireTime
		// then cuts it to 1, and the key must be gone after 2.1 s.
		assertTrue(cache.getExpireTime(dir, "short") > 90);
		cache.setExpireTime(dir, "short", 1);
		Thread.sleep(2100);
		assertNull(cache.get(dir, "short"));
	}

	@Test
	public void countersAndTopCounts() {
		String cnt = dir + "CNT/";
		// Counts end as k1 4 (5, then decr by one), k2 9 and k3 1, giving ascending order k3, k1,
		// k2.
		assertEquals(5, cache.incr(cnt, "k1", 5));
		assertEquals(4, cache.decr(cnt, "k1"));
		cache.incr(cnt, "k2", 9);
		cache.incr(cnt, "k3");
		assertEquals(4, cache.getKeyCount(cnt, "k1"));
		assertEquals(Arrays.asList("k3", "k1", "k2"), MemcachedCacheTest.keys(cache.listTopCount(cnt, 0, 0, -1)));
		assertEquals(Arrays.asList("k1", "k3"), MemcachedCacheTest.keys(cache.listTopCount(cnt, 1, 1, 2)));
		cache.removeKeyCount(cnt, "k2");
		// A removed counter reads as 0.
		assertEquals(0, cache.getKeyCount(cnt, "k2"));

		// Counters also work on keys given without a directory.
		assertEquals(2, cache.incr("plain", 2));
		assertEquals(1, cache.decr("plain"));
		assertEquals(1, cache.getKeyCount("plain"));
	}

	@Test
	public void membersKeysAndRemoval() {
		cache.sadd("set", "a");
		cache.sadd("set", Arrays.asList("b", "c"));
		cache.srem("set", "b");
		assertEquals(new HashSet<String>(Arrays.asList("a", "c")), new HashSet<String>(cache.getMembers("set")));

		cache.put(dir + "K/", "x", "1");
		cache.put(dir + "K/", "y", "2");
		cache.put(dir + "K/", "xy", "3");
		// The "x" filter keeps K/x and K/xy and drops K/y.
		assertEquals(new HashSet<String>(Arrays.asList(dir + "K/x", dir + "K/xy")),
				new HashSet<String>(cache.listKeys(dir + "K/", null, "x", true, 0, -1)));
		cache.put(dir + "L/", "qz1", "4");
		cache.put(dir + "L/SUB/", "qz2", "5");
		// With no directory, the "qz" filter matches both qz keys, and the listed L/SUB directory
		// excludes L/SUB/qz2.
		assertEquals(Arrays.asList(dir + "L/qz1"), cache.listKeys(null, Arrays.asList(dir + "L/SUB"), "qz", true, 0, -1));
		cache.batchRemove(dir + "K/", Arrays.asList("x", "y"));
		assertNull(cache.get(dir + "K/", "x"));
		assertEquals("3", cache.get(dir + "K/", "xy"));
		// removeAll empties the whole database, so the key kept by batchRemove is gone too.
		cache.removeAll();
		assertNull(cache.get(dir + "K/", "xy"));
	}

	@Test
	public void kryoSerializer() throws Exception {
		ICache kryo = CacheFactory.getInstance().getCache("redis-kryo.properties");
		kryo.put("/RD_KRYO/", "kryo", new Item("ink", 7), -1, 1);
		assertEquals(new Item("ink", 7), kryo.get("/RD_KRYO/", "kryo"));
		assertEquals(new Item("ink", 7), kryo.get("/RD_KRYO/", "kryo", Item.class));
		kryo.remove("/RD_KRYO/", "kryo");
	}
}
