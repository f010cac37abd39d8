/*
 * Bounded map that evicts its least recently used entry once it holds more than maxSize entries.
 * Each public method is synchronized on the map itself, including get, because in access order a
 * get also moves the entry to the tail. The entrySet, values and keySet views are copies taken
 * under the lock, so iterating them never sees concurrent changes and removing from them does not
 * touch the map.
 */
package com.al.crm.nosql.cache.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 线程安全的LRU缓存，超过maxSize时淘汰最近最少使用的条目
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private int maxSize;

	public LRUCache(int maxSize) {
		// The third argument selects access order instead of insertion order, so the head is
		// always the least recently read or written entry.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// LinkedHashMap calls this after each insert; with maxSize 2, putting a and b, reading a
		// and then putting c evicts b.
		return size() > maxSize;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized int size() {
		return super.size();
	}

	@Override
	public synchronized V getOrDefault(Object key, V defaultValue) {
		return super.getOrDefault(key, defaultValue);
	}

	@Override
	public synchronized V putIfAbsent(K key, V value) {
		return super.putIfAbsent(key, value);
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> m) {
		super.putAll(m);
	}

	/**
	 * 返回条目的快照，遍历时不受其他线程修改的影响
	 */
	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		// The copied set still holds the live entries, so setValue on one of them writes through
		// to the map.
		return new LinkedHashSet<Map.Entry<K, V>>(super.entrySet());
	}

	/**
	 * 返回value的快照，遍历时不受其他线程修改的影响
	 */
	@Override
	public synchronized Collection<V> values() {
		return new ArrayList<V>(super.values());
	}

	/**
	 * 返回key的快照，遍历时不受其他线程修改的影响
	 */
	@Override
	public synchronized Set<K> keySet() {
		// Unlike the other two views, this copy does not keep the LRU order.
		return new HashSet<K>(super.keySet());
	}
}
