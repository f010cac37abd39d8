/*
 * Unit tests, needing no server, of the Utils helpers: directory joining, sub-list paging,
 * table-name extraction from SQL, and JSON conversion through CacheObject wrappers. It also checks
 * the eviction order of LRUCache.
 */
package com.al.crm.nosql.cache.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.CacheObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void dirs() {
		// Joining keeps exactly one slash between parts and ends with one. A top directory gets
		// leading and trailing slashes, and a sub directory loses its leading one and gains a
		// trailing one.
		assertEquals("/QRY_RES/TAB_SelID/", Utils.contractDir("/QRY_RES/", "TAB_SelID/"));
		assertEquals("/QRY_RES/CNT/", Utils.contractDir("/QRY_RES", "/CNT/"));
		assertEquals("/X/", Utils.checkAndRebuildTopDir("X"));
		assertEquals("/X/", Utils.checkAndRebuildTopDir("/X/"));
		assertEquals("CNT/", Utils.checkAndRebuildSubDir("/CNT"));
	}

	@Test
	public void subLists() {
		List<Integer> list = Arrays.asList(1, 2, 3, 4);
		// The arguments are start index and count: (1, 2) gives 2 and 3, a count of -1 runs to the
		// end, and a count past the end is clipped. A start at the size, or a null list, gives an
		// empty list.
		assertEquals(Arrays.asList(2, 3), Utils.getSubList(list, 1, 2));
		assertEquals(Arrays.asList(3, 4), Utils.getSubList(list, 2, -1));
		assertEquals(Arrays.asList(4), Utils.getSubList(list, 3, 10));
		assertTrue(Utils.getSubList(list, 4, 1).isEmpty());
		assertTrue(Utils.getSubList(null, 0, 1).isEmpty());
	}

	@Test
	public void tableNamesOfEachKindOfStatement() {
		// Names come back upper-cased, in order of appearance, across comma lists, AS aliases,
		// JOIN and LEFT JOIN.
		assertEquals(Arrays.asList("T_ORDER", "T_ITEM", "T_CUST", "T_ADDR"), Utils.extractTableNameInSelect(
				"select o.id from t_order o, T_ITEM as i\n join t_cust c on c.id = o.cid left join t_addr on 1=1 where o.id = ?"));
		// T_A appears twice in subqueries but is listed once, after T_B.
		assertEquals(Arrays.asList("T_B", "T_A"),
				Utils.extractTableNameInSelect("SELECT * FROM (SELECT id FROM t_a) x, t_b WHERE x.id IN (SELECT id FROM t_a)"));
		assertEquals("T_ORDER", Utils.extractTableNameInUpdate("update t_order set qty = ? where id = ?"));
		assertEquals("T_ORDER", Utils.extractTableNameInInsert("INSERT INTO t_order(id, qty) VALUES (?, ?)"));
		assertEquals("T_ORDER", Utils.extractTableNameInDelete("delete from t_order where id = ?"));
		// DELETE without FROM is also parsed.
		assertEquals("T_ORDER", Utils.extractTableNameInDelete("DELETE t_order WHERE id = ?"));
		assertTrue(Utils.isTableInSQL("t_item", "select * from t_order, t_item"));
		// Only a whole table name counts, so a column starting with t_item does not.
		assertFalse(Utils.isTableInSQL("t_item", "select * from t_order where t_item_id = 1"));
	}

	@Test
	public void jsonRoundTrips() throws Exception {
		// clz names the wrapped value's class and obj holds the value; here the value is itself a
		// CacheObject, which must come back as one.
		CacheObject co = new CacheObject();
		co.setClz(CacheObject.class.getName());
		CacheObject inner = new CacheObject();
		inner.setClz("x");
		co.setObj(inner);
		String json = Utils.getJsonConverter().toJson(co);
		assertTrue(Utils.isPossibleJSON(json));
		assertEquals("x", ((CacheObject) Utils.getObjFromJson(json)).getClz());
		assertEquals("x", Utils.getObjFromStr(json, CacheObject.class).getClz());

		co.setClz(Integer.class.getName());
		co.setObj(Arrays.asList(1, 2));
		// A list in obj comes back as the list whatever clz says, whether Integer or "null", and
		// an empty list comes back empty.
		assertEquals(Arrays.asList(1, 2), Utils.getObjFromJson(Utils.getJsonConverter().toJson(co)));
		co.setClz("null");
		co.setObj(Collections.emptyList());
		assertEquals(Collections.emptyList(), Utils.getObjFromJson(Utils.getJsonConverter().toJson(co)));

		// getObjFromStr parses plain text into the requested type. JSON without a CacheObject
		// wrapper comes back from getObjFromJson as the same string.
		assertEquals(Long.valueOf(7), Utils.getObjFromStr("7", Long.class));
		assertEquals("{\"a\":1}", Utils.getObjFromJson("{\"a\":1}"));
	}

	@Test
	public void lruCacheDropsLeastRecentlyUsed() {
		// With capacity 2, reading "a" makes "b" the least recently used, so putting "c" evicts
		// "b" and the size stays 2.
		Map<String, Integer> lru = new LRUCache<String, Integer>(2);
		lru.put("a", 1);
		lru.put("b", 2);
		lru.get("a");
		lru.put("c", 3);
		assertNull(lru.get("b"));
		assertEquals(Integer.valueOf(1), lru.get("a"));
		assertEquals(2, lru.size());
	}
}
