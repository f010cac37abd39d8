/*
 * Reads the members stored in the cache for one table under the table-to-select-id directory and
 * returns them as a new mutable list.
 */
package com.al.crm.nosql.cache.util;

import com.al.crm.nosql.cache.Constants;
import com.al.crm.nosql.cache.ICache;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DBCacheHelper {

	public static List<String> listSelectIds(ICache cache, String dir, String table) {
		String tab2SelIdDir = Utils.contractDir(dir, Constants.cacheTab2SelectIdDir);
		// The key is the directory returned by Utils.contractDir with the table name appended
		// directly, with no separator added here.
		Collection<String> selectIds = cache.getMembers(tab2SelIdDir+table);
		List<String> selectIdList = new LinkedList<String>();
		selectIdList.addAll(selectIds);
		return selectIdList;
	}

}
