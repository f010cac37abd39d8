/*
 * Drives real MyBatis selects and updates on an in-memory H2 table and checks, through a memcached
 * client, what the plug-ins cache, index and count. A cached select returns the old value after a
 * plain JDBC update, which is how the tests tell cache hits from database reads. Indexes live
 * under dir: TAB_SelID for table to select ids, SelID_KEY for select id to keys, and CNT and
 * SelID_CNT for counters. Settings change at run time through publish, and the dir and TENANT
 * statics carry state from one test to the next.
 */
package com.al.crm.nosql.cache.ibatis;

import static org.junit.Assert.*;

import com.al.crm.nosql.cache.AbstractCacheForApp;
import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.util.DBCacheHelper;
import com.al.crm.nosql.cache.util.Utils;
import com.al.uniconfig.util.ObservablePropertyHolder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The MyBatis plug-ins as a user configures them (mybatis-config.xml), on H2, against memcached.
 * Runs in name order: the live-settings tests change settings the earlier ones rely on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyBatisPluginsTest {

	/**
	 * The expected keys end in :S plus this value, so it acts as the key suffix that separates
	 * tenants.
	 */
	public static final ThreadLocal<String> TENANT = new ThreadLocal<String>();

	public static class Item {
		Integer id;
		String name;
	}

	/**
	 * A per-run base-36 suffix keeps entries from earlier runs on memcached out of the checks.
	 */
	static String dir = "/MB_QRY/" + Long.toString(System.nanoTime(), 36) + "/";
	static Connection db;
	static SqlSessionFactory sf;
	static ICache mc;

	@BeforeClass
	public static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive until the JVM exits, even with
		// no open connection.
		db = DriverManager.getConnection("jdbc:h2:mem:mb;DB_CLOSE_DELAY=-1");
		sql("create table MB_ITEM (ID int primary key, NAME varchar(20))");
		for (int i = 1; i <= 7; i++) {
			// Rows 1 to 7 are named a to g, which cacheAndChange relies on.
			sql("insert into MB_ITEM values (" + i + ", '" + (char) ('a' + i - 1) + "')");
		}
		TENANT.set("t0");
		// Published before the session factory is built so the plug-ins start with this directory.
		publish("dbQryCache.cacheObjDir", dir);
		sf = new SqlSessionFactoryBuilder().build(Resources.getResourceAsStream("mybatis-config.xml"));
		mc = CacheFactory.getInstance().getCache("mybatis-cache.properties");
		await(() -> mc.isAlive("x"));
	}

	/** MyBatis's own calls on the cache, with a client of its own that its status monitor has not yet seen alive */
	@Test
	public void a0SynchronousCacheIndexesOnceAliveCountsAndRemoves() throws Exception {
		CacheForIBatis fresh = new CacheForIBatis();
		fresh.setConfigLocation("memcached.properties");
		fresh.setAsynchronizedCache("false");
		fresh.setNeedCount("true");
		fresh.setLocalCacheEnabled(true);
		// The key holds the statement id, offset 0, limit Integer.MAX_VALUE, the SQL and parameter
		// 1; the counter below is read as mb.fresh:1 and the table index under MB_FRESH.
		CacheKey key = new CacheKey(new Object[] { "mb.fresh", 0, Integer.MAX_VALUE, "select NAME from MB_FRESH", 1 });
		fresh.putObject(key, "x");
		// The first put happens before the client is seen alive; only after the wait must the
		// second put write the table index.
		await(() -> fresh.getCache().isAlive("x"));
		fresh.putObject(key, "x");
		assertEquals("[mb.fresh]", String.valueOf(mc.getMembers(dir + "TAB_SelID/MB_FRESH")));
		assertEquals("x", fresh.getObject(key));
		assertEquals(1, mc.getKeyCount(dir + "CNT/", "mb.fresh:1"));
		fresh.removeObject(key);
		assertNull(fresh.getObject(key));
	}

	@Test
	public void a1EnabledSelectIsAnsweredFromCache() throws Exception {
		// Reads mb.plain and mb.byIdOff first, so any caching of them would show the old name
		// afterwards.
		name("mb.plain", 1);
		name("mb.byIdOff", 1);
		cacheAndChange(1, "a2");
		// Only mb.byId still returns the old "a", so it alone was cached, and only it appears in
		// the table index.
		assertEquals("a", name("mb.byId", 1));
		assertEquals("a2", name("mb.plain", 1));
		assertEquals("a2", name("mb.byIdOff", 1));
		Collection<String> tab = mc.getMembers(dir + "TAB_SelID/MB_ITEM");
		assertTrue(tab.contains("mb.byId"));
		assertFalse(tab.contains("mb.plain") || tab.contains("mb.byIdOff"));
	}

	@Test
	public void a2UpdateThroughMyBatisDropsCachedResults() throws Exception {
		assertEquals("b", name("mb.byId", 2));
		awaitCached("mb.byId", 2);
		update("mb.rename", 2, "b2");
		// Polled because dropping cached keys after an update is not immediate.
		await(() -> "b2".equals(name("mb.byId", 2)));
	}

	@Test
	public void a3CountsSelectsPerStatement() throws Exception {
		for (int i = 0; i < 3; i++) {
			name("mb.cnt", null);
		}
		// Three selects of one statement must reach a count of 3 under SelID_CNT.
		await(() -> mc.getKeyCount(dir + "SelID_CNT/", "mb.cnt") == 3);
	}

	@Test
	public void a4SpringStartedBuilderWritesTableIndex() throws Exception {
		mc.remove("/MB_QRY/TAB_SelID/MB_ITEM");
		new ClassPathXmlApplicationContext("mybatis-spring.xml");
		// The Spring-started builder writes under the fixed /MB_QRY/ directory, not under dir, and
		// must index six select ids for MB_ITEM.
		await(() -> mc.getMembers("/MB_QRY/TAB_SelID/MB_ITEM") != null
				&& DBCacheHelper.listSelectIds(mc, "/MB_QRY/", "MB_ITEM").size() == 6);
		List<String> ids = DBCacheHelper.listSelectIds(mc, "/MB_QRY/", "MB_ITEM");
		assertTrue(ids.containsAll(Arrays.asList("mb.byId", "mb.plain", "mb.byIdOff", "mb.cnt", "mb.byName")));
	}

	@Test
	public void a5OverlongKeyIsHashedAndStillCached() throws Exception {
		sql("insert into MB_ITEM values (8, 'h')");
		Item item = new Item();
		item.id = 8;
		// A 300-character padded name makes the key too long, so it is stored in hashed form,
		// starting with :HC.
		item.name = String.format("%300s", "x");
		assertEquals("h", name("mb.byIdOrName", item));
		await(() -> {
			Collection<String> keys = mc.getMembers(dir + "SelID_KEY/mb.byIdOrName");
			return keys != null && keys.iterator().next().startsWith(":HC");
		});
		sql("update MB_ITEM set NAME = 'h2' where ID = 8");
		// The old "h" after a JDBC update proves the hashed key is still served from cache.
		assertEquals("h", name("mb.byIdOrName", item));
	}

	@Test
	public void a6PluginsStartWithoutReadableSettings() {
		// Passes as long as neither plug-in throws with empty settings or an unreadable file.
		new QueryCachingExecutorPlugin().setProperties(new Properties());
		Properties missing = new Properties();
		missing.setProperty("configLocation", "missing.properties");
		new RemoveKeyOnUpdatePlugin().setProperties(missing);
	}

	@Test
	public void b1LiveSettingsReachQueryCaching() throws Exception {
		cacheAndChange(3, "c2");
		assertEquals("c", name("mb.byId", 3));
		// Each publish below toggles one switch: a disabled filter, an enabled filter that
		// excludes byId, the global switch and the per-statement switch all bypass the cache and
		// show c2.
		publish("dbQryCache.cacheDisabledFilter", "byId$");
		assertEquals("c2", name("mb.byId", 3));
		publish("dbQryCache.cacheDisabledFilter", "Off$", "dbQryCache.cacheEnabledFilter", "plain");
		assertEquals("c2", name("mb.byId", 3));
		publish("dbQryCache.cacheEnabledFilter", "", "dbQryCache.cacheEnabled", "false");
		assertEquals("c2", name("mb.byId", 3));
		publish("dbQryCache.cacheEnabled", "true", "dbQryCache.useCache.selectId.mb.byId", "false");
		assertEquals("c2", name("mb.byId", 3));
		publish("dbQryCache.useCache.selectId.mb.byId", "true");
		// Once caching is back on, the entry stored earlier is still in memcached and answers with
		// "c".
		assertEquals("c", name("mb.byId", 3));
	}

	@Test
	public void b2LiveSettingsReachRemoveKey() throws Exception {
		// A new dir starts this test with empty indexes.
		dir = dir + "b2/";
		publish("dbQryCache.cacheObjDir", dir, "dbQryCache.removeKeyTableEnabledFilter", "MB_ITEM");
		cacheAndChange(4, "d2");
		update("mb.add", 10, "j");
		// With MB_ITEM in the table filter, an insert through mb.add drops the cached results for
		// the table.
		await(() -> "d2".equals(name("mb.byId", 4)));
		// narrowed filters: an update no longer drops cached results
		publish("dbQryCache.removeKeyTableEnabledFilter", "", "dbQryCache.removeKeyEnabledFilter", "\\.add$");
		cacheAndChange(5, "e2");
		update("mb.rename", 10, "j2");
		// Gives any removal time to happen, so the old "e" proves that mb.rename no longer drops
		// results under the narrowed filter.
		Thread.sleep(3000);
		assertEquals("e", name("mb.byId", 5));
	}

	@Test
	public void b3LiveSettingsReachRequestCount() throws Exception {
		dir = dir + "b3/";
		publish("dbQryCache.cacheObjDir", dir);
		name("mb.cnt", null);
		await(() -> mc.getKeyCount(dir + "SelID_CNT/", "mb.cnt") == 1);
	}

	@Test
	public void c1HitCountKeySuffixAndLocalLevels() throws Exception {
		TENANT.set("t1");
		cacheAndChange(6, "f2");
		assertEquals("f", name("mb.byId", 6));
		// Counted twice: once while cacheAndChange caches the row and once for the hit just above.
		await(() -> mc.getKeyCount(dir + "CNT/", key(6)) == 2);
		TENANT.set("t2");
		// A different tenant gives a different suffix, so it misses the cache and reads the new
		// row.
		assertEquals("f2", name("mb.byId", 6));
		TENANT.set("t1");
		publish("dbQryCache.threadCacheEnabled", "true");
		assertEquals("f", name("mb.byId", 6));
		publish("dbQryCache.threadCacheEnabled", "false", "dbQryCache.localCacheEnabled", "true");
		assertEquals("f", name("mb.byId", 6));
		mc.remove(dir, key(6));
		// With the local level on, another thread still gets "f" from process memory after the
		// memcached entry is removed.
		assertEquals("f", inOtherThread(6));
		publish("dbQryCache.threadCacheEnabled", "true", "dbQryCache.localCacheEnabled", "false");
		assertEquals("f", name("mb.byId", 6));
		// With only the thread level on, another thread misses and reads the database.
		assertEquals("f2", inOtherThread(6));
		publish("dbQryCache.threadCacheEnabled", "false");
		// Drops what the thread level held so later tests start clean.
		AbstractCacheForApp.getThreadLocalCache().remove();
	}

	@Test
	public void c2LiveFlushLocalCache() throws Exception {
		publish("dbQryCache.localCacheEnabled", "true");
		cacheAndChange(7, "g2");
		assertEquals("g", name("mb.byId", 7));
		publish("dbQryCache.flushLocalCache", "now");
		// Flushing the local level also removes the memcached entry, as the next read returning g2
		// shows.
		assertNull(mc.get(dir, key(7)));
		assertEquals("g2", name("mb.byId", 7));
	}

	/** caches mb.byId for a row, waits for it to be stored, then changes the row with plain JDBC */
	static void cacheAndChange(int id, String newName) throws Exception {
		assertEquals(String.valueOf((char) ('a' + id - 1)), name("mb.byId", id));
		awaitCached("mb.byId", id);
		sql("update MB_ITEM set NAME = '" + newName + "' where ID = " + id);
	}

	static void awaitCached(String selectId, int id) throws Exception {
		// Strips the selectId, leaving the form stored in SelID_KEY; key(3) with tenant t0 gives
		// mb.byId:3:St0, so the member is :3:St0.
		String member = key(id).substring(selectId.length());
		await(() -> {
			Collection<String> keys = mc.getMembers(dir + "SelID_KEY/" + selectId);
			return keys != null && keys.contains(member);
		});
	}

	static String key(int id) {
		return "mb.byId:" + id + ":S" + TENANT.get();
	}

	static String name(String selectId, Object param) {
		// Autocommit sessions, so updates are visible to the following reads without an explicit
		// commit.
		SqlSession s = sf.openSession(true);
		try {
			List<Object> list = s.selectList(selectId, param);
			// Result maps give Item objects, while plain selects return the column value itself.
			return list.get(0) instanceof Item ? ((Item) list.get(0)).name : String.valueOf(list.get(0));
		} finally {
			s.close();
		}
	}

	static void update(String statement, int id, String name) {
		Item item = new Item();
		item.id = id;
		item.name = name;
		SqlSession s = sf.openSession(true);
		try {
			assertEquals(1, s.update(statement, item));
		} finally {
			s.close();
		}
	}

	static String inOtherThread(final int id) throws Exception {
		FutureTask<String> task = new FutureTask<String>(() -> {
			// Sets the tenant again because ThreadLocal values are not seen by a new thread.
			TENANT.set("t1");
			return name("mb.byId", id);
		});
		new Thread(task).start();
		return task.get();
	}

	static void sql(String sql) throws Exception {
		db.createStatement().execute(sql);
	}

	static void publish(String... kv) {
		Properties props = new Properties();
		// Arguments are taken as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			props.setProperty(kv[i], kv[i + 1]);
		}
		// Published to the cache client module, whose listeners apply the new values while the
		// test runs.
		ObservablePropertyHolder.publish(Utils.CACHE_CLIENT_MODULE, props);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Same 20-second polling limit as the other tests, checked every 100 ms.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}
}
