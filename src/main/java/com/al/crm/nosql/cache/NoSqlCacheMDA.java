/*
 * Holds a single shared string constant.
 */
package com.al.crm.nosql.cache;

public class NoSqlCacheMDA {
		/**
		 * Built with new String, so it is a distinct object from the literal and must be compared
		 * with equals, not ==.
		 */
		static public final String CACHE_DB_SWITCH = new String("master");
}
