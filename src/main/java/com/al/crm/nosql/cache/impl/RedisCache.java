/*
 * Redis-backed cache client that keeps a JedisPool created from a single URL. init parses the URL,
 * records host:port as the one reported server, builds the pool and schedules a status monitor
 * that pings through that pool. Each operation borrows a connection in try-with-resources so it
 * goes back to the pool even on failure. Plain get/set go through the inherited hooks, while
 * counters with a directory live as scores in a sorted set named after the directory, and key
 * listing walks SCAN. destroy stops the monitor and then closes the pool.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * Redis缓存实现，redis.url=host:port或redis://[:password@]host:port[/db]，主备地址以|分隔
 */
public class RedisCache extends AbstractCache implements ICache
{
	private static Logger log = LoggerFactory.getLogger(RedisCache.class);
	/** redis的key最大为512M */
	private static int MAX_KEY_LEN = 512 * 1024 * 1024;
	private JedisPool pool;
	private String server;

	public RedisCache(String propFile) throws IOException {
		super(propFile);
	}

	public RedisCache(Properties props) {
		super(props);
	}

	public RedisCache() throws IOException {
		super();
	}

	@Override
	protected void init(Properties props) {
		String url = getCacheServerUrl("redis.url");
		URI uri = URI.create(url.startsWith("redis://") ? url : "redis://" + url);
		server = uri.getHost() + ":" + uri.getPort();
		pool = new JedisPool(uri);
		// Started last because the monitor pings through pool, which must already exist.
		startConnStatusMgrThread();
	}

	@Override
	protected Object getValue(Object key) {
		try (Jedis jedis = pool.getResource()) {
			// Byte-array keys are passed through unchanged; any other key object is looked up by
			// its toString.
			if (key instanceof byte[]) {
				return jedis.get((byte[]) key);
			}
			return jedis.get(key.toString());
		}
	}

	@Override
	protected void setValue(String key, Object value, int expireTime) {
		try (Jedis jedis = pool.getResource()) {
			if (value instanceof byte[]) {
				// An expireTime of zero or less stores the value with no expiry.
				if (expireTime > 0) {
					jedis.setex(key.getBytes(StandardCharsets.UTF_8), expireTime, (byte[]) value);
				} else {
					jedis.set(key.getBytes(StandardCharsets.UTF_8), (byte[]) value);
				}
			} else {
				if (expireTime > 0) {
					jedis.setex(key, expireTime, value.toString());
				} else {
					jedis.set(key, value.toString());
				}
			}
		}
	}

	public boolean putIfNotExists(String key, Object object) {
		Object value = toStoreValue(object, -1);
		try (Jedis jedis = pool.getResource()) {
			if (value instanceof byte[]) {
				// SETNX replies 1 only when the key was absent and got written, so an existing key
				// leaves its value untouched and returns false.
				return jedis.setnx(key.getBytes(StandardCharsets.UTF_8), (byte[]) value) == 1;
			}
			return jedis.setnx(key, value.toString()) == 1;
		}
	}

	public boolean remove(String dir, String key) {
		return remove(genCacheKey(dir, key));
	}

	public boolean remove(String key) {
		try (Jedis jedis = pool.getResource()) {
			// DEL replies with the number of keys deleted, so a missing key gives false.
			return jedis.del(key) > 0;
		}
	}

	public void batchRemove(String dir, List<String> keyList) {
		// Returns early because DEL with no keys is rejected by Redis.
		if (keyList.isEmpty()) {
			return;
		}
		String[] keys = new String[keyList.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = genCacheKey(dir, keyList.get(i));
		}
		try (Jedis jedis = pool.getResource()) {
			jedis.del(keys);
		}
	}

	public void removeAll() {
		try (Jedis jedis = pool.getResource()) {
			// FLUSHDB clears every key in the selected database, not only keys written by this
			// client.
			jedis.flushDB();
		}
	}

	public void setExpireTime(String key, int expireTime) {
		try (Jedis jedis = pool.getResource()) {
			jedis.expire(key, expireTime);
		}
	}

	public void setExpireTime(String dir, String key, int expireTime) {
		setExpireTime(genCacheKey(dir, key), expireTime);
	}

	public int getExpireTime(String key) {
		try (Jedis jedis = pool.getResource()) {
			// Redis TTL replies -1 for a key with no expiry and -2 for a missing key.
			return jedis.ttl(key).intValue();
		}
	}

	public int getExpireTime(String dir, String key) {
		return getExpireTime(genCacheKey(dir, key));
	}

	/**
	 * 有目录时计数保存在以目录命名的有序集合中，否则为普通计数key
	 */
	public long incr(String dir, String key, long value) {
		try (Jedis jedis = pool.getResource()) {
			if (dir == null) {
				return jedis.incrBy(key, value);
			}
			// ZINCRBY returns the new score as a double, which is truncated to long here; a
			// missing member starts from 0.
			return jedis.zincrby(dir, value, key).longValue();
		}
	}

	public long incr(String dir, String key) {
		return incr(dir, key, 1);
	}

	public long incr(String key, long value) {
		return incr(null, key, value);
	}

	public long incr(String key) {
		return incr(null, key, 1);
	}

	public long decr(String dir, String key, long value) {
		// A decrement is an increment by the negated amount, so decr(dir, key, 3) adds -3.
		return incr(dir, key, -value);
	}

	public long decr(String dir, String key) {
		return decr(dir, key, 1);
	}

	public long decr(String key, long value) {
		return decr(null, key, value);
	}

	public long decr(String key) {
		return decr(null, key, 1);
	}

	public long getKeyCount(String dir, String key) {
		try (Jedis jedis = pool.getResource()) {
			if (dir == null) {
				String count = jedis.get(key);
				// A missing key counts as 0; a stored value that is not a decimal integer makes
				// parseLong throw NumberFormatException.
				return count == null ? 0 : Long.parseLong(count);
			}
			Double score = jedis.zscore(dir, key);
			return score == null ? 0 : score.longValue();
		}
	}

	public long getKeyCount(String key) {
		return getKeyCount(null, key);
	}

	public void removeKeyCount(String dir, String key) {
		try (Jedis jedis = pool.getResource()) {
			// Removes only the member from the directory's sorted set; plain counters without a
			// directory go through the single-argument overload.
			jedis.zrem(dir, key);
		}
	}

	public void removeKeyCount(String key) {
		remove(key);
	}

	/**
	 * sortFlag为0时升序，否则降序；limit小于0时取到末尾
	 */
	public List<KeyCount> listTopCount(String dir, int sortFlag, boolean refresh, int offset, int limit) {
		// ZRANGE end indexes are inclusive, so offset 10 with limit 5 gives end 14 and five
		// entries; end -1 means the last element.
		long end = limit < 0 ? -1 : offset + limit - 1;
		Set<Tuple> tuples;
		try (Jedis jedis = pool.getResource()) {
			tuples = sortFlag == 0 ? jedis.zrangeWithScores(dir, offset, end) : jedis.zrevrangeWithScores(dir, offset, end);
		}
		List<KeyCount> kcList = new LinkedList<KeyCount>();
		for (Tuple tuple : tuples) {
			KeyCount kc = new KeyCount();
			kc.setKey(tuple.getElement());
			// Scores are truncated to whole counts.
			kc.setCount((long) tuple.getScore());
			kcList.add(kc);
		}
		return kcList;
	}

	public List<KeyCount> listTopCount(String dir, int sortFlag, int offset, int limit) {
		return listTopCount(dir, sortFlag, false, offset, limit);
	}

	public void sadd(String key, String member) {
		try (Jedis jedis = pool.getResource()) {
			jedis.sadd(key, member);
		}
	}

	public void sadd(String key, List<String> members) {
		// Same early return as batchRemove, since SADD needs at least one member.
		if (members.isEmpty()) {
			return;
		}
		try (Jedis jedis = pool.getResource()) {
			jedis.sadd(key, members.toArray(new String[members.size()]));
		}
	}

	public void srem(String key, String member) {
		try (Jedis jedis = pool.getResource()) {
			jedis.srem(key, member);
		}
	}

	public Collection<String> getMembers(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.smembers(key);
		}
	}

	@Override
	protected List<String> reGetListKeys(String dir, String keyWord) {
		Set<String> set = new HashSet<String>();
		// Matches keys that start with dir, or all keys when dir is null; count is only a per-call
		// hint to Redis for how many keys to examine.
		ScanParams params = new ScanParams().match((dir == null ? "" : dir) + "*").count(1000);
		try (Jedis jedis = pool.getResource()) {
			String cursor = ScanParams.SCAN_POINTER_START;
			do {
				// SCAN may report a key more than once, which the HashSet absorbs.
				ScanResult<String> result = jedis.scan(cursor, params);
				for (String key : result.getResult()) {
					if (keyWord == null || key.indexOf(keyWord) >= 0) {
						set.add(key);
					}
				}
				cursor = result.getCursor();
			} while (!ScanParams.SCAN_POINTER_START.equals(cursor));
		}
		if (log.isDebugEnabled()) {
			log.debug("reGetListKeys size : " + set.size());
		}
		return new LinkedList<String>(set);
	}

	public int getMaxKeyLen() {
		return MAX_KEY_LEN;
	}

	public String[] getServers() {
		// The pool serves one address, so every key maps to this one server.
		return new String[] { server };
	}

	@Override
	protected String getServerPort(String server) {
		return server;
	}

	@Override
	protected String getServerPortByKey(String key) {
		return server;
	}

	public String getCacheBackend() {
		return ICache.CACHE_BACKEND_REDIS;
	}

	@Override
	public void destroy() {
		// The monitor is stopped before the pool closes so it does not ping through a closed pool.
		connStatusMgrThread.setStoped(true);
		pool.close();
	}

	protected class RedisConnStatusMgrThread extends CacheConnStatusMgrThread {

		public RedisConnStatusMgrThread(RedisCache cacheClient, String[] servers) {
			super(cacheClient, servers);
		}

		/**
		 * 使用当前的连接池PING，主备切换后检查的是新的服务器
		 */
		@Override
		protected boolean isServerAlive(String server) {
			// Ignores the server argument and pings whatever the pool currently connects to; any
			// exception counts as the server being down.
			try (Jedis jedis = pool.getResource()) {
				return "PONG".equals(jedis.ping());
			} catch (Exception e) {
				log.warn("redis server {} is not alive: {}", server, e.getMessage());
				return false;
			}
		}

		@Override
		protected void handleBeforeQuit() {

		}
	}

	private void startConnStatusMgrThread() {
		connStatusMgrThread = new RedisConnStatusMgrThread(this, getServers());
		// Runs on the factory's shared scheduler, first after 5 seconds and then 3 seconds after
		// each run finishes.
		CacheFactory.getStatusMonitorTreadPools().scheduleWithFixedDelay(connStatusMgrThread, 5, 3, TimeUnit.SECONDS);
	}
}
