/*
 * Builds the cache key for a service call result. The key joins the className.methodName group id,
 * the JSON form of the argument array and an optional suffix with colons. The key is built once in
 * the constructor, so toString, equals and hashCode all compare that one string, while the
 * class.method prefix serves as the group id.
 */
package com.al.crm.nosql.cache.aop;

import com.al.crm.nosql.cache.ICacheKey;
import com.al.crm.nosql.cache.util.Utils;

/**
 * 服务调用结果的缓存key：类名、方法名、参数值和key后缀
 */
public class SvcCacheKey implements ICacheKey {

	private String className;
	private String methodName;
	private String key;

	public SvcCacheKey(String className, String methodName, Object[] args, String keySuffix) {
		this.className = className;
		this.methodName = methodName;
		StringBuilder sb = new StringBuilder(getKeyGroupId());
		sb.append(':').append(Utils.getJsonConverter().toJson(args));
		// A null suffix adds no trailing segment, so the key then ends with the JSON of the
		// arguments.
		if (keySuffix != null) {
			sb.append(':').append(keySuffix);
		}
		this.key = sb.toString();
	}

	public String getKeyGroupId() {
		return className + "." + methodName;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SvcCacheKey && key.equals(((SvcCacheKey) obj).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
