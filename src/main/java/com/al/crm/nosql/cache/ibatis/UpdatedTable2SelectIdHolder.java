/*
 * Process-wide static maps filled by UpdatedTable2SelectIdMapBuilder: table name to the select ids
 * mentioning it, and update statement id to its table. The getters return the live maps, which
 * callers mutate directly.
 */
package com.al.crm.nosql.cache.ibatis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 此类作为缓存数据的容器
 * 
 *
 */
public class UpdatedTable2SelectIdHolder {
	/**
	 * 数据结构说明：<br>
	 * key=数据库表名字<br>
	 * value=相关的selectId列表<br>
	 */
	private final static Map<String, List<String>> updatedTable2SelectIdMap = new HashMap<String, List<String>>();
	private final static Map<String, String> updatedId2TableMap = new HashMap<String, String>();
	

	public static Map<String, List<String>> getUpdatedTable2SelectIdMap() {
		return updatedTable2SelectIdMap;
	}
	
	public static Map<String, String> getUpdatedid2TableMap(){
		return updatedId2TableMap;
	}
}
