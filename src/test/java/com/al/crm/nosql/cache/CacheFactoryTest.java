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
		assertSame(redis, CacheFactory.getInstance().getCache(Utils.getProperties(getClass(), "redis.properties")));

		List<String> value = Arrays.asList("a", "b");
		local.put("/DIR/", "key", value);
		assertSame(value, local.get("/DIR/", "key"));
		local.remove("/DIR/", "key");
		assertNull(local.get("/DIR/", "key"));
	}
}
