/*
 * Checks MemKeyServerMap against memcached's SockIOPool. For each hashing algorithm from
 * NATIVE_HASH to CONSISTENT_HASH, both get the same two servers weighted 1 and 3, and they must
 * name the same host for 300 keys. The second test builds a memcached cache over one expected-live
 * server and one port with nothing on it. It expects isAlive(key) to be true exactly when the map
 * places the key on the live server.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.whalin.MemCached.SockIOPool;

import java.util.Properties;

import org.junit.Test;

/**
 * key到服务器的映射与SockIOPool一致，isAlive按key所在服务器回答
 */
public class MemKeyServerMapTest {

	@Test
	public void namesTheServerThePoolUsesForEveryHashingAlg() {
		String[] servers = { "127.0.0.1:11211", "127.0.0.1:11212" };
		Integer[] weights = { 1, 3 };
		// The loop steps through the algorithm constants as consecutive ints. Each pool gets its
		// own instance name, so no algorithm reuses another's pool.
		for (int alg = SockIOPool.NATIVE_HASH; alg <= SockIOPool.CONSISTENT_HASH; alg++) {
			SockIOPool pool = SockIOPool.getInstance("MAP_" + alg);
			pool.setServers(servers);
			pool.setWeights(weights);
			pool.setHashingAlg(alg);
			pool.initialize();
			MemKeyServerMap map = new MemKeyServerMap();
			map.setHashingAlg(alg);
			map.setServers(servers);
			map.setWeights(weights);
			// Consistent hashing needs the consistent bucket table and the other algorithms the
			// weighted bucket list, and either must be built after servers and weights are set.
			if (alg == SockIOPool.CONSISTENT_HASH) {
				map.populateConsistentBuckets();
			} else {
				map.populateBuckets();
			}
			for (int i = 0; i < 300; i++) {
				String key = "/QRY_RES/key" + i;
				assertEquals("alg " + alg + " " + key, pool.getHost(key), map.getServerByKey(key, null));
			}
			pool.shutDown();
		}
	}

	@Test
	public void isAliveAnswersForTheServerHoldingTheKey() throws Exception {
		Properties props = new Properties();
		props.setProperty("cache.backend", "memcached");
		props.setProperty("memcached.servers", "127.0.0.1:11211,127.0.0.1:11299");
		props.setProperty("memcached.weights", "1,1");
		props.setProperty("memcached.hashingAlg", "3");
		ICache cache = CacheFactory.getInstance().getCache(props);
		MemKeyServerMap map = new MemKeyServerMap();
		map.setHashingAlg(SockIOPool.CONSISTENT_HASH);
		map.setServers(new String[] { "127.0.0.1:11211", "127.0.0.1:11299" });
		map.setWeights(new Integer[] { 1, 1 });
		map.populateConsistentBuckets();
		// Gives the cache's status checks time to find which server answers before isAlive is
		// asked.
		Thread.sleep(6500);
		int alive = 0;
		for (int i = 0; i < 40; i++) {
			String key = "key" + i;
			boolean up = "127.0.0.1:11211".equals(map.getServerByKey(key, null));
			assertEquals(key, up, cache.isAlive(key));
			alive += up ? 1 : 0;
		}
		// Requiring keys on both servers stops a constant isAlive answer from passing.
		assertTrue(alive > 0 && alive < 40);
	}
}
