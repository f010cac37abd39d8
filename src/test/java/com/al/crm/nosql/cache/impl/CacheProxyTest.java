/*
 * Starts an HTTP cache service on a free loopback port that exports caches made from the
 * proxy-redis5 settings at /cache and from proxy-redis8 and proxy-redis9 at /cache/db8 and
 * /cache/db9. The tests then build proxy caches from Properties that point at it. They check that
 * plain calls pass through, that a routed call reaches the back end named by the current key, and
 * that the HTTP connection limit and read timeout are applied. The service starts once per class,
 * and all three back ends are emptied first, so assertions on key listings see only the tests' own
 * keys.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.*;

import com.al.crm.cacheservice.CacheServiceServer;
import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;
import com.al.crm.nosql.cache.routing.ICacheRoutingStrategy;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.springframework.remoting.RemoteAccessException;

public class CacheProxyTest {
	private static HttpServer server;
	private static String url;

	/**
	 * Routing strategy whose current key is one static field, so a test picks the back end by
	 * assigning Route.key before each call; every instance shares it.
	 */
	public static class Route implements ICacheRoutingStrategy {
		static String key;

		public String currentCacheKey() {
			return key;
		}
	}

	@BeforeClass
	public static void startService() throws IOException {
		server = CacheServiceServer.start(0, "proxy-redis5.properties", "db8=proxy-redis8.properties",
				"db9=proxy-redis9.properties");
		// Port 0 binds any free port, so the real port is read back from the bound address to
		// build the service URL.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cache";
		for (String db : new String[] { "5", "8", "9" }) {
			backEnd(db).removeAll();
		}
	}

	@AfterClass
	public static void stopService() {
		server.stop(0);
	}

	static ICache backEnd(String db) throws IOException {
		return CacheFactory.getInstance().getCache("proxy-redis" + db + ".properties");
	}

	/**
	 * Settings are key, value pairs taken in order, and an odd count throws on settings[i + 1].
	 * They are applied after the defaults and override them, which lets timesOut replace the
	 * service URL.
	 */
	static ICache proxy(String... settings) {
		Properties props = new Properties();
		props.setProperty("cache.backend", "proxy");
		props.setProperty("cacheProxy.serviceUrl", url);
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		return CacheFactory.getInstance().getCache(props);
	}

	@Test
	public void putGetRemoveIncrSetsAndListKeys() {
		ICache cache = proxy();
		KeyCount kc = new KeyCount();
		kc.setKey("a");
		kc.setCount(3);
		cache.put("proxyT/kc", kc);
		KeyCount back = (KeyCount) cache.get("proxyT/kc");
		assertEquals("a", back.getKey());
		assertEquals(3, back.getCount());
		// The prefix "proxyT" matches exactly one key only because startService emptied the back
		// end.
		assertEquals(Arrays.asList("proxyT/kc"), cache.listKeys("proxyT", null, null, 0, 10));
		assertTrue(cache.remove("proxyT/kc"));
		assertNull(cache.get("proxyT/kc"));
		// A missing counter starts from zero: the first incr gives 1, and incr by 4 then gives 5.
		assertEquals(1, cache.incr("proxyN"));
		assertEquals(5, cache.incr("proxyN", 4));
		cache.sadd("proxyS", "x");
		cache.sadd("proxyS", Arrays.asList("y", "z"));
		assertEquals(new HashSet<String>(Arrays.asList("x", "y", "z")), new HashSet<String>(cache.getMembers("proxyS")));
	}

	@Test
	public void routedValueLandsInTheCurrentKeysBackEnd() throws IOException {
		ICache cache = proxy("cacheProxy.enableRoute", "true", "cache.routing.strategy", Route.class.getName());
		Route.key = "db8";
		cache.put("proxyR", "eight");
		Route.key = "db9";
		cache.put("proxyR", "nine");
		// "eight" still sits in db8 after the second put with the same key, so each put reached
		// only the back end of the key current at that time.
		assertEquals("eight", backEnd("8").get("proxyR"));
		assertEquals("nine", backEnd("9").get("proxyR"));
		assertEquals("nine", cache.get("proxyR"));
	}

	/** calls at once against a server that never answers; when each failed, in ms, sorted */
	static long[] timesOut(int calls, String... settings) throws Exception {
		// The socket listens and queues up to 50 connections but never reads or answers, so every
		// call blocks until the client's read timeout.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// The service URL is appended last so that it overrides the one proxy() sets.
			String[] all = Arrays.copyOf(settings, settings.length + 2);
			all[settings.length] = "cacheProxy.serviceUrl";
			all[settings.length + 1] = "http://127.0.0.1:" + silent.getLocalPort() + "/cache";
			final ICache cache = proxy(all);
			final long start = System.currentTimeMillis();
			List<Callable<Long>> tasks = new ArrayList<Callable<Long>>();
			for (int i = 0; i < calls; i++) {
				// Each task expects a RemoteAccessException caused by a read timeout and returns
				// the milliseconds elapsed since the shared start.
				tasks.add(() -> {
					try {
						cache.incr("proxyN");
						fail("answered");
					} catch (RemoteAccessException e) {
						assertTrue(e.getCause() instanceof SocketTimeoutException);
					}
					return System.currentTimeMillis() - start;
				});
			}
			long[] ms = new long[calls];
			// One thread per call makes all calls start together, and invokeAll returns only after
			// every task has finished.
			List<Future<Long>> done = Executors.newFixedThreadPool(calls).invokeAll(tasks);
			for (int i = 0; i < calls; i++) {
				ms[i] = done.get(i).get();
			}
			Arrays.sort(ms);
			return ms;
		}
	}

	@Test
	public void maxConnectionsAndTimeoutReachTheHttpClient() throws Exception {
		// two connections at once, each read given up after 1 s: the third call waits for one
		long[] ms = timesOut(3, "cacheProxy.http.maxConnections", "2", "cacheProxy.http.timeout", "1");
		// With two connections and a 1 s timeout, two calls fail at about 1000 ms, so ms[1] is
		// under 1500. The third waits for a freed connection and fails about 1000 ms later, so
		// ms[2] is over 1900. The array is the failure message.
		assertTrue(Arrays.toString(ms), ms[1] < 1500 && ms[2] > 1900);
		// timeout without maxConnections
		assertTrue(timesOut(1, "cacheProxy.http.timeout", "1")[0] < 1500);
	}
}
