/*
 * Works out which memcached server (host:port) holds a key, using the same hashing rules as the
 * SockIOPool client. Configure servers, optional weights and hashingAlg first. Then call
 * populateBuckets for the modulo algorithms or populateConsistentBuckets for CONSISTENT_HASH;
 * getServerByKey reads whichever structure matches hashingAlg and fails if it was never built. The
 * weighted bucket list and the MD5 ring are kept as instance state between these calls.
 */
package com.al.crm.nosql.cache.impl;

import com.whalin.MemCached.SockIOPool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * 按SockIOPool的散列规则计算key所在的memcached服务器(host:port)，与连接池的分布一致
 */
public class MemKeyServerMap {

	/**
	 * Defaults to the native algorithm, which for non-consistent hashing falls through to
	 * String.hashCode in hash().
	 */
	private int hashingAlg = SockIOPool.NATIVE_HASH;
	private String[] servers;
	private Integer[] weights;
	private List<String> buckets;
	private TreeMap<Long, String> consistentBuckets;

	public int getHashingAlg() {
		return hashingAlg;
	}

	public void setHashingAlg(int hashingAlg) {
		this.hashingAlg = hashingAlg;
	}

	public void setServers(String[] servers) {
		this.servers = servers;
	}

	public void setWeights(Integer[] weights) {
		this.weights = weights;
	}

	/**
	 * Each server appears in the list as many times as its weight, and a server with no weight
	 * entry counts once; servers A,B with weights {2} give [A, A, B].
	 */
	public void populateBuckets() {
		buckets = new ArrayList<String>();
		for (int i = 0; i < servers.length; i++) {
			int weight = weights != null && weights.length > i ? weights[i].intValue() : 1;
			for (int k = 0; k < weight; k++) {
				buckets.add(servers[i]);
			}
		}
	}

	public void populateConsistentBuckets() {
		consistentBuckets = new TreeMap<Long, String>();
		int totalWeight = 0;
		if (weights != null) {
			for (Integer weight : weights) {
				// A null weight counts as 1, matching the per-server default below.
				totalWeight += weight == null ? 1 : weight;
			}
		} else {
			totalWeight = servers.length;
		}
		MessageDigest md5 = md5();
		for (int i = 0; i < servers.length; i++) {
			int weight = weights != null && weights[i] != null ? weights[i] : 1;
			// With two unweighted servers the total is 2, so each gets floor(40*2*1/2) = 40
			// digests, and each digest yields 4 ring points: 160 points per server.
			double factor = Math.floor(((double) (40 * servers.length * weight)) / (double) totalWeight);
			for (long j = 0; j < factor; j++) {
				byte[] d = md5.digest((servers[i] + "-" + j).getBytes());
				for (int h = 0; h < 4; h++) {
					// A later put on an equal point replaces the earlier server, so a point
					// collision leaves only one owner.
					consistentBuckets.put(toLong(d, h * 4), servers[i]);
				}
			}
		}
	}

	/**
	 * @param key
	 * @param hashCode 为null时按hashingAlg计算key的散列值
	 * @return key所在服务器
	 */
	public String getServerByKey(String key, Integer hashCode) {
		if (hashingAlg == SockIOPool.CONSISTENT_HASH) {
			// A supplied hashCode is masked to its unsigned 32-bit value so it falls in the same
			// range as the ring points built by toLong.
			long hash = hashCode != null ? hashCode.longValue() & 0xffffffffL : toLong(md5().digest(key.getBytes()), 0);
			SortedMap<Long, String> tail = consistentBuckets.tailMap(hash);
			// The first ring point at or above the hash owns the key; past the largest point the
			// lookup wraps to the smallest.
			return tail.isEmpty() ? consistentBuckets.get(consistentBuckets.firstKey()) : tail.get(tail.firstKey());
		}
		long hash = hashCode != null ? hashCode.longValue() : hash(key);
		// The remainder keeps the sign of hash, hence the abs: a hash of -7 with 3 buckets gives
		// -1, then index 1.
		return buckets.get((int) Math.abs(hash % buckets.size()));
	}

	private long hash(String key) {
		switch (hashingAlg) {
		case SockIOPool.OLD_COMPAT_HASH:
			long hash = 0;
			for (char c : key.toCharArray()) {
				// Multiplies by 33 and adds each char, letting the long overflow silently on long
				// keys.
				hash = (hash * 33) + c;
			}
			return hash;
		case SockIOPool.NEW_COMPAT_HASH:
			CRC32 checksum = new CRC32();
			checksum.update(key.getBytes());
			// Keeps bits 16 to 30 of the CRC32, so the result lies in 0..32767.
			return (checksum.getValue() >> 16) & 0x7fff;
		default:
			return key.hashCode();
		}
	}

	private static long toLong(byte[] d, int offset) {
		// Reads four bytes starting at offset as a little-endian unsigned 32-bit value; bytes 01
		// 00 00 00 give 1.
		return ((long) (d[3 + offset] & 0xFF) << 24) | ((long) (d[2 + offset] & 0xFF) << 16)
				| ((long) (d[1 + offset] & 0xFF) << 8) | (long) (d[offset] & 0xFF);
	}

	private static MessageDigest md5() {
		// A new digest on each call, because MessageDigest keeps internal state and is not shared
		// between threads here.
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not supported", e);
		}
	}
}
