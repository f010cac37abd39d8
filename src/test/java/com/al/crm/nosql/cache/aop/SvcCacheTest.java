/*
 * Runs a Spring-configured service proxy against a memcached cache and an in-process cache, and
 * counts real calls to Impl to tell cache hits from misses. It also checks that a filter drops
 * results held for the current thread. Results go into the /QRY_RES/ directory under the key built
 * by key(), and storing is awaited because it completes some time after the call returns.
 */
package com.al.crm.nosql.cache.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.AbstractCacheForApp;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.web.ClearCacheInThread;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SvcCacheTest {

	public interface Svc {
		List<String> find(String a);
	}

	public static class Impl implements Svc {
		/**
		 * Shared by every test, so each check records a baseline and compares differences.
		 */
		static AtomicInteger calls = new AtomicInteger();

		public List<String> find(String a) {
			calls.incrementAndGet();
			// Arguments starting with "none" return null, which the tests use to show null results
			// are not served from cache.
			return a.startsWith("none") ? null : Arrays.asList(a, "v");
		}
	}

	static ClassPathXmlApplicationContext ctx;

	@BeforeClass
	public static void start() {
		ctx = new ClassPathXmlApplicationContext("svc-context.xml");
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Polls every 100 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static String key(String a) {
		// Rebuilds the key for a call to Impl.find with one argument and no suffix, matching where
		// the cached result is looked up.
		return new SvcCacheKey(Impl.class.getName(), "find", new Object[] { a }, null).getKey();
	}

	void checkCaching(String name) throws Exception {
		Svc svc = ctx.getBean(name + "Svc", Svc.class);
		ICache cache = ctx.getBean(name + "Cache", AbstractCacheForApp.class).getCache();
		String a = "svc-" + UUID.randomUUID();
		await(() -> cache.isAlive("/QRY_RES/", key(a)));
		int n = Impl.calls.get();
		List<String> r = svc.find(a);
		await(() -> cache.get("/QRY_RES/", key(a)) != null);
		assertEquals(r, svc.find(a));
		// The second find(a) must be answered from cache, so only one real call happened.
		assertEquals(n + 1, Impl.calls.get());
		assertEquals(Arrays.asList(a + "b", "v"), svc.find(a + "b"));
		svc.find("none" + a);
		svc.find("none" + a);
		// Four real calls in all: the first find(a), find(a + "b") and both "none" calls, since a
		// null result is called again each time.
		assertEquals(n + 4, Impl.calls.get());
		cache.remove("/QRY_RES/", key(a));
	}

	@Test
	public void cachesServiceResultsInMemcached() throws Exception {
		checkCaching("mem");
	}

	@Test
	public void cachesServiceResultsInProcess() throws Exception {
		checkCaching("local");
	}

	@Test
	public void filterDropsWhatTheThreadHeld() throws Exception {
		Svc svc = ctx.getBean("localSvc", Svc.class);
		ICache cache = ctx.getBean("localCache", AbstractCacheForApp.class).getCache();
		String a = "svc-" + UUID.randomUUID();
		svc.find(a);
		await(() -> cache.get("/QRY_RES/", key(a)) != null);
		// Repeats the call so the result is also held for this thread.
		svc.find(a);
		cache.remove("/QRY_RES/", key(a));
		int n = Impl.calls.get();
		svc.find(a);
		// Even after removal from the cache, the result held for this thread still answers without
		// a real call.
		assertEquals("held for the thread", n, Impl.calls.get());
		// Running the call inside ClearCacheInThread drops the thread-held result, so Impl is
		// called again.
		new ClearCacheInThread().doFilter(null, null, (req, res) -> svc.find(a));
		assertEquals(n + 1, Impl.calls.get());
	}
}
