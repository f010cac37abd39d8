/*
 * Builds the mapping from each table written by an insert, update or delete statement to the
 * select statements whose SQL mentions that table, then publishes it to the cache for
 * RemoveKeyOnUpdatePlugin to read. afterPropertiesSet starts a daemon thread that polls the
 * MyBatis configuration every second. Once the statement count holds steady between two polls, the
 * thread builds the map into UpdatedTable2SelectIdHolder and adds each table's select ids to a
 * cache set. It ends after one successful publish, an IOException while publishing, or an
 * interrupt. Without a SqlSessionFactory nothing starts.
 */
package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.Constants;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.builder.xml.dynamic.DynamicSqlSource;
import org.apache.ibatis.builder.xml.dynamic.MixedSqlNode;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ReflectionUtils;

/**
 * 为refreshCache和removeKey机制构造相关的数据表名和selectId相关的map
 * 
 *
 */
public class UpdatedTable2SelectIdMapBuilder implements InitializingBean {
	private static Logger log = LoggerFactory.getLogger(UpdatedTable2SelectIdMapBuilder.class);
	private SqlSessionFactory sqlSessionFactory;
	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory){
		this.sqlSessionFactory = sqlSessionFactory;
	}

	public void afterPropertiesSet() throws Exception {
		if (sqlSessionFactory != null) {
			Thread thread = new Thread(new Runnable() {
				
				public void run () {
					Configuration ibatisConfig = sqlSessionFactory.getConfiguration();
					boolean stoped = false;
					int msSize = 0; 
					while(!stoped) {
						if (ibatisConfig.getMappedStatements() != null && ibatisConfig.getMappedStatements().size() > 0) {
							// msSize starts at 0, so the first non-empty poll only records the
							// count. Building happens on a later poll that sees the same count,
							// for example 120 and then 120. A changed count just records the new
							// size and waits another second.
							if (msSize == ibatisConfig.getMappedStatements().size()) { //增加更新表名+相关selectId列表和更新动作+表名映射关系
								buildUpdatedTable2SelectIdMap(ibatisConfig);
							} else {
								msSize = ibatisConfig.getMappedStatements().size();
							}
						}
						// While the holder map is empty, nothing is published and polling
						// continues. A false result from a null cache client makes the loop retry
						// on the next poll, and an IOException ends it.
						if (UpdatedTable2SelectIdHolder.getUpdatedTable2SelectIdMap().size() > 0) {//表名+相关selectId列表缓存到分布式缓存
							try {
								stoped = cacheUpdatedTable2SelectIdMap(ibatisConfig);
							} catch (IOException e) {
								log.error("请检查缓存客户端配置文件！",e);
								stoped = true;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							stoped = true;
						}
					}
				}
			});
			// 后台线程不阻止JVM退出
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * 根据updateXXX和数据表名的关系以及selectXXXX和数据表名来建UpdatedTable2SelectIdHolder需要的数据结构
	 * @param config
	 */
	private void buildUpdatedTable2SelectIdMap(Configuration config) {

		// Splits statements into select and write maps keyed by id. Other entries of
		// getMappedStatements are only printed.
		Map<String, MappedStatement> selectMsMap = new HashMap<String,MappedStatement>();
		Map<String, MappedStatement> updateMsMap = new HashMap<String,MappedStatement>();
		for(Object obj : config.getMappedStatements()) {
			if (obj instanceof MappedStatement) {
				MappedStatement ms = (MappedStatement)obj;
				if (ms.getSqlCommandType().equals(SqlCommandType.SELECT)) {
					selectMsMap.put(ms.getId(), ms);
				} else if (ms.getSqlCommandType().equals(SqlCommandType.INSERT)
						|| ms.getSqlCommandType().equals(SqlCommandType.UPDATE)
						|| ms.getSqlCommandType().equals(SqlCommandType.DELETE)
				) {
					updateMsMap.put(ms.getId(), ms);
				}
			} else {
				System.out.println("obj class............:" + obj.getClass().getName());
			}
		}
		//以上获取所有的MappedStatement
		
		//构建update系列语句的MappedStatemente与相应的数据表名的对应关系
		for (MappedStatement updateMs : updateMsMap.values()) {
			// The SQL is rendered with a null parameter object, so table names come from the
			// statement text as produced without arguments.
			BoundSql boundSql = updateMs.getBoundSql(null);
			String tableName = null;
			if (updateMs.getSqlCommandType().equals(SqlCommandType.UPDATE)) {
				tableName = Utils.extractTableNameInUpdate(boundSql.getSql());
			} else if (updateMs.getSqlCommandType().equals(SqlCommandType.INSERT)) {
				tableName = Utils.extractTableNameInInsert(boundSql.getSql());
			} else if (updateMs.getSqlCommandType().equals(SqlCommandType.DELETE)) {
				tableName = Utils.extractTableNameInDelete(boundSql.getSql());
			} 
			log.debug("Extract table name [{}] from {}", tableName, updateMs.getId());
			UpdatedTable2SelectIdHolder.getUpdatedid2TableMap().put(updateMs.getId(), tableName);
			
			// Tables already in the holder are skipped, so repeated builds do not rescan the
			// selects for them. Each new table is matched against every select's SQL by
			// Utils.isTableInSQL.
			if (!UpdatedTable2SelectIdHolder.getUpdatedTable2SelectIdMap().containsKey(tableName)) {
				List<String> selectIds = new LinkedList<String>();
				for (MappedStatement selectMs : selectMsMap.values()) {
					System.out.println("selectId :" +  selectMs.getId());
					if (selectMs.getSqlSource() instanceof DynamicSqlSource) {
						DynamicSqlSource dss = (DynamicSqlSource)selectMs.getSqlSource();
						Field fSqlNode = ReflectionUtils.findField(DynamicSqlSource.class,"rootSqlNode");
						ReflectionUtils.makeAccessible(fSqlNode);
						MixedSqlNode sqlNode = (MixedSqlNode) ReflectionUtils.getField(fSqlNode, dss);
						System.out.println("sqlnode class:" + sqlNode.getClass().getName());
					}
					if (Utils.isTableInSQL(tableName, selectMs.getBoundSql(null).getSql())) {
						selectIds.add(selectMs.getId());
					}
				}

				UpdatedTable2SelectIdHolder.getUpdatedTable2SelectIdMap().put(tableName,selectIds);
				log.debug("++++ table name [{}] , ref select_id list:{}", tableName, UpdatedTable2SelectIdHolder.getUpdatedTable2SelectIdMap().get(tableName));
			}
		}

	}

	/**
	 * 将UpdatedTable2SelectIdHolder的updatedTable2SelectIdMap中的内容缓存到分布式缓存中
	 * @return
	 */
	private boolean cacheUpdatedTable2SelectIdMap(Configuration ibatisConfig) throws IOException {
		// The cache config path comes from the MyBatis configuration variable cacheConfigLocation.
		// The top directory falls back to Constants.dbQryCacheObjDir when the property is absent.
		String configLocation = ibatisConfig.getVariables().getProperty("cacheConfigLocation");
		Properties props = Utils.getProperties(this.getClass(), configLocation);
		String cacheObjDir = props.getProperty("dbQryCache.cacheObjDir");
		if (cacheObjDir == null) {
			cacheObjDir = Constants.dbQryCacheObjDir;
		}
		ICache cache = getCache(configLocation);

		// A null client returns false, which makes the polling thread retry one second later.
		if (cache != null) {
			Map<String, List<String>> map =UpdatedTable2SelectIdHolder.getUpdatedTable2SelectIdMap();
			for (String tab : map.keySet()) {
				List<String> selectIdList = map.get(tab);
				for (String selectId : selectIdList) {
					// Each select id is added to the set at cacheObjDir + cacheTab2SelectIdDir +
					// table, the key that removeKeyWithTable reads.
					cache.sadd(cacheObjDir + Constants.cacheTab2SelectIdDir + tab, selectId);
				}
			}
			return true;
		}
		return false;
	}

	private ICache getCache(String configLocation) throws IOException {
		return CacheFactory.getInstance().getCache(configLocation);
	}
}
