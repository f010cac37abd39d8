/*
 * Names client operations as string constants, each built from a Redis command and the parameter
 * types of the overload it selects; set_String_int_String, for example, pairs set with a String,
 * an int and a String.
 */
package com.al.crm.nosql.cache;

public interface CacheClientMethod {

	public static final String REDIS_GET_STRING = "get_String";

	public static final String REDIS_GET_BYTES = "get_bytes";

	public static final String REDIS_SET_STRING_STRING = "set_String_String";

	public static final String REDIS_SETNX_STRING_STRING = "setnx_String_String";
	
	public static final String REDIS_SET_STRING_INT_STRING = "set_String_int_String";

	public static final String REDIS_SET_BYTES_BYTES = "set_bytes_bytes";

	public static final String REDIS_SET_BYTES_INT_BYTES = "set_bytes_int_bytes";

	public static final String REDIS_DEL_NSTRING = "del_NString";
	
	public static final String REDIS_DEL_STRING = "del_String";

	public static final String REDIS_EXPIRE_STRING_INT = "expire_String_int";
	
	public static final String REDIS_EXPIRE_BYTES_INT = "expire_bytes_int";
	
	public static final String REDIS_TTL_STRING = "ttl_String";
	
	public static final String REDIS_ZINCRBY_STRING_DOUBLE_STRING = "zincrby_String_double_String";
	
	public static final String REDIS_ZSCORE_STRING_STRING = "zscore_String_String";
	
	/**
	 * Unlike the other names, the two range-with-scores names leave out the key type, so their
	 * text cannot be rebuilt from the command and all of its argument types.
	 */
	public static final String REDIS_ZRANGEWITHSCORES_STRING_LONG_LONG = "zrangeWithScores_long_long";
	
	public static final String REDIS_ZREVRANGEWITHSCORES_STRING_LONG_LONG = "zrevrangeWithScores_long_long";
	
	public static final String REDIS_ZREM_STRING_NSTRING = "zrem_String_NString";
	
	public static final String REDIS_SADD_STRING_NSTRING = "sadd_String_NString";
	
	public static final String REDIS_SREM_STRING_NSTRING = "srem_String_NString";
	
	public static final String REDIS_SMEMBERS_STRING = "smembers_String";
	
	public static final String REDIS_LPUSH_NSTRING = "lpush_NString";
	
	public static final String REDIS_RPUSH_NSTRING = "rpush_NString";
	
	public static final String REDIS_LPOP_STRING = "lpop_String";
	
	public static final String REDIS_BLPOP_INT_NSTRING = "blpop_int_NString";
	
	/**
	 * Its last part reads obj rather than a full type name, unlike the other constants.
	 */
	public static final String REDIS_SCAN_INT_OBJECT = "scan_int_obj";
	
}
