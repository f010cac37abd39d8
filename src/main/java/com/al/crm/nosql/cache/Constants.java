/*
 * Defines the directory segments that make up cache keys for query and service results,
 * table-to-select-id and select-id-to-key indexes, counts, SQL text and the table list.
 */
package com.al.crm.nosql.cache;

/**
 * this class define the key structure for cache
 */
public class Constants {
	public static final String DIR_SEPARATOR = "/";
	/**
	 * The top-level directories carry a separator at both ends, while the sub-directories below
	 * carry only a trailing one.
	 */
	public static final String dbQryCacheObjDir = "/QRY_RES/";
	public static final String svcResCacheObjDir = "/SVC_RES/";
	public static final String cacheTab2SelectIdDir = "TAB_SelID/";
	public static final String cacheSelectId2KeysDir = "SelID_KEY/";
	public static final String cacheCountSubDir = "CNT/";
	public static final String cacheSqlSubDir = "SQL/";
	public static final String selectIdCountSubDir = "SelID_CNT/";
	public static final String tableListDir = "TABLE_LIST/";
	public static final String tableListKey = "TABS";
}
