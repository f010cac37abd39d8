/*
 * Intercepts every MyBatis Executor.update call, works out which table the insert, update or
 * delete writes, and queues that table name when the statement id matches a regex filter or the
 * table is in the configured table list. Background tasks started in the constructor drain the
 * shared queue. For each table they delete every cached key of every selectId recorded for it,
 * first under cacheObjDir and then under each entry of otherCacheObjDirList. Filters and
 * directories come from setProperties and are replaced at runtime by MyPropertyObserver through
 * the same handlePropOf methods.
 */
package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.Constants;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.util.Utils;
import com.al.crm.nosql.cache.util.thread.AbstractInfiniteLoopTask;
import com.al.crm.nosql.cache.util.thread.IInfiniteLoopTaskPool;
import com.al.crm.nosql.cache.util.thread.InfiniteLoopTaskPool;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * ibatis的插件，监测ibatis对数据库的更新操作，自动清除对应的生效的key
 * 
 *
 */
@Intercepts( { @Signature(type = Executor.class, method = "update", args = {
		MappedStatement.class, Object.class }) })
public class RemoveKeyOnUpdatePlugin implements Interceptor {
	private static Logger log = LoggerFactory
			.getLogger(RemoveKeyOnUpdatePlugin.class);
	/**
	 * removeKey处理有效的过滤列表，多个过滤条件项之间以,(英文)分隔，用正则表达式描述。<br>
	 * 过滤条件为所属dbQryCache的全命令空间+SqlmapId<br>
	 * example<br>
	 * dbQryCache.removeKeyEnabledFilter=^123.*,^order_list.*<br>
	 * 表示所属[dbQryCache]全命名空间下区[123]和[order_list]开头的sqlmapId有效<br>
	 */
	private List<String> removeKeyEnabledFilterList = new CopyOnWriteArrayList<String>();
	/**
	 * 在某些非selectId的SQL的更新之后也可触发自动清除SELID_KEY的查询结果<br>
	 * example:<br>
	 * dbQryCache.removeKeyTableEnabledFilter=T_TEST_TABLE,T_TEST_TABLE2<br>
	 * 以上配置是表示对于非selectId的SQL，更新了T_TEST_TABLE或T_TEST_TABLE2表时，就会触发到缓存中清除表名T_TEST_TABLE或T_TEST_TABLE2所对应的selectId下的所有KEY的缓存信息<br>
	 */
	private List<String> removeKeyTableEnabledFilterList = new CopyOnWriteArrayList<String>();
	// Memo of update statement id to filter match. Only true results are stored, so an id that
	// matches nothing is re-tested against every pattern on each call. It is cleared whenever the
	// id filter list is rebuilt.
	private Map<String, Boolean> removeKeyEnabledMap = new ConcurrentHashMap<String, Boolean>();
	// Update statement id to the table name parsed from its SQL on first interception. Entries are
	// kept for the plugin's lifetime, so later calls with the same id reuse the first table found.
	private Map<String, String> updateMsId2TableMap = new ConcurrentHashMap<String, String>();

	// Shared by every AsynchronizedRemoveKeyTask, with capacity 10000. Because intercept uses
	// offer, a full queue drops the table name and the database update goes ahead without
	// blocking.
	private BlockingQueue<String> queue = new LinkedBlockingQueue<String>(10000);

	// Property file read in setProperties and also passed to CacheFactory by getCache. A
	// configLocation property from the sqlmap config replaces it.
	private String configLocation = ICache.DEFAULT_PROPERTIES_FILE_NAME;

	/**
	 * 顶层的目录，例如：/CRM_V3.3/QRY_RES/dbQryCache/
	 */
	private String cacheObjDir = Constants.dbQryCacheObjDir;

	/**
	 * 其他顶层的目录列表
	 */
	private List<String> otherCacheObjDirList = new CopyOnWriteArrayList<String>();

	// Created lazily by getCache on first use by a task thread, and stays null while CacheFactory
	// keeps failing.
	private ICache cache;

	private IInfiniteLoopTaskPool taskPool = new InfiniteLoopTaskPool();

	// Runs before setProperties. It registers the observer for runtime property changes and starts
	// getMinThreads() remove tasks, each bound to this plugin and therefore to the same queue and
	// cache directories.
	public RemoveKeyOnUpdatePlugin() {
		PropertyObserver ob = new MyPropertyObserver();
		ObservablePropertyHolder.addObserver(ob);
		for (int i = 0; i < taskPool.getMinThreads(); i++) {
			AsynchronizedRemoveKeyTask asynRemoveKeyTask = new AsynchronizedRemoveKeyTask(
					this);
			asynRemoveKeyTask.setPool(taskPool);
			taskPool.newAndStartThread(asynRemoveKeyTask, true);
		}

		if (log.isDebugEnabled()) {
			log.debug("In RemoveKeyOnUpdatePlugin, There are "
					+ taskPool.getSize() + " threads in taskPool! ");
		}
	}

	// Only enqueues work, so a failure in filtering or table parsing is logged and never stops the
	// update. invocation.proceed() runs in every case, after the table has been queued.
	public Object intercept(Invocation invocation) throws Throwable {
		MappedStatement updateMs = (MappedStatement) invocation.getArgs()[0];
		try {

			boolean isRemoveKeyEnabledByUpdateId = isRemoveKeyEnabledByUpdateIdFilter(updateMs
					.getId());
			// SQL is parsed only if the id matches a filter or at least one table filter exists.
			// With both empty, nothing is parsed or queued.
			if (isRemoveKeyEnabledByUpdateId
					|| removeKeyTableEnabledFilterList.size() > 0) {
				String tableName = updateMsId2TableMap.get(updateMs.getId());
				// On the first call for this id, the bound SQL is parsed with the real parameter.
				// A null result is not memoized, so parsing is retried next time.
				if (tableName == null) {
					// 获取表名
					tableName = getTableNameFromUpdateMs(updateMs,
							invocation.getArgs()[1]);
					if (tableName != null) {
						updateMsId2TableMap.put(updateMs.getId(), tableName);
					}
				}
				// The table is queued when the id matched a filter, or when the exact,
				// case-sensitive table name is in removeKeyTableEnabledFilterList. For example,
				// with list [T_TEST_TABLE] and an unmatched id, it is queued only if the parsed
				// table is T_TEST_TABLE.
				if (tableName != null
						&& (isRemoveKeyEnabledByUpdateId || removeKeyTableEnabledFilterList
								.contains(tableName))) {
					queue.offer(tableName);
				}
			}
		} catch (Throwable e) {
			log.error("Catch an error in RemoveKeyOnUpdatePlugin, id:{}",
					updateMs.getId(), e);
		}
		return invocation.proceed();
	}

	// Picks the extractor by command type. Any other command type, or an extractor exception
	// (which is logged), gives null.
	private String getTableNameFromUpdateMs(MappedStatement updateMs,
			Object param) {
		String sql = updateMs.getBoundSql(param).getSql();
		String table = null;
		try {
			if (updateMs.getSqlCommandType().equals(SqlCommandType.UPDATE)) {
				table = Utils.extractTableNameInUpdate(sql);
			} else if (updateMs.getSqlCommandType()
					.equals(SqlCommandType.INSERT)) {
				table = Utils.extractTableNameInInsert(sql);
			} else if (updateMs.getSqlCommandType()
					.equals(SqlCommandType.DELETE)) {
				table = Utils.extractTableNameInDelete(sql);
			}
		} catch (Exception e) {
			log.error("Error occurs when extract table name from sql{},"
					+ " error msg:{}", sql, e);
		}
		return table;
	}

	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	// 在这里可以拿到在sqlmapConfig中配置的属性
	public void setProperties(Properties properties) {
		if (properties.getProperty("configLocation") != null) {
			configLocation = properties.getProperty("configLocation");
		}

		// 配置文件读取失败时使用空配置继续初始化
		Properties props = new Properties();
		// If the file cannot be read, props stays empty and setup continues with the sqlmap
		// properties and UniConfig only.
		try {
			props = Utils.getProperties(this.getClass(), configLocation);
		} catch (IOException e) {
			log.error("无法读取配置文件" + configLocation);
		}
		// Copies the sqlmapConfig properties into props, so they override same-named file entries.
		// UniConfig values then override both.
		CollectionUtils.mergePropertiesIntoMap(properties, props);
		// 从UniConfig中读取配置覆盖原有配置
		Utils.overrideFromUniConfig(props);

		String removeKeyEnabledFilters = props
				.getProperty("dbQryCache.removeKeyEnabledFilter");
		// Each handler does nothing on a null value, so a missing key keeps the current list. A
		// present but empty value clears it.
		handlePropOfRemoveKeyEnabledFilters(removeKeyEnabledFilters);


		String removeKeyTableEnabledFilters = props
				.getProperty("dbQryCache.removeKeyTableEnabledFilter");
		handlePropOfRemoveKeyTableEnabledFilters(removeKeyTableEnabledFilters);

		// Normalized by Utils.checkAndRebuildTopDir before it is used as the key prefix in
		// removeKeyWithTable.
		if (props.getProperty("dbQryCache.cacheObjDir") != null) {
			cacheObjDir = Utils.checkAndRebuildTopDir(props
					.getProperty("dbQryCache.cacheObjDir"));
		}

		// 其他顶层的目录列表
		String otherCacheObjDir = props
				.getProperty("dbQryCache.otherCacheObjDirs");
		handlePropOfOtherCacheObjDir(otherCacheObjDir);
	}

	// Rebuilds otherCacheObjDirList from a comma-separated value, skipping empty items; unlike the
	// filter lists, items are not trimmed here. The old list is cleared and the field then points
	// to a fresh list. On failure the backup is copied into the current list if that list is
	// empty, and IllegalArgumentException is thrown.
	private void handlePropOfOtherCacheObjDir(String otherCacheObjDir) {
		if (otherCacheObjDir != null) {
			List<String> bakList = new ArrayList<String>(otherCacheObjDirList
					.size());
			bakList.addAll(otherCacheObjDirList);
			otherCacheObjDirList.clear();
			try {
				String[] otherCacheObjDirs = otherCacheObjDir.split(",");
				otherCacheObjDirList = new CopyOnWriteArrayList<String>();
				for (String otherDir : otherCacheObjDirs) {
					if (!"".equals(otherDir)) {
						otherCacheObjDirList.add(Utils
								.checkAndRebuildTopDir(otherDir));
					}
				}
			} catch (Exception e) {
				log.error("otherCacheObjDir[{}] is invalid!!!", otherCacheObjDir, e);
				if (otherCacheObjDirList.isEmpty()) {
					otherCacheObjDirList.addAll(bakList);
				}
				throw new IllegalArgumentException("otherCacheObjDir is invalid!!!");//主动抛出异常
			}
		}
	}

	// Rebuilds the table list in place from trimmed, non-empty comma-separated names, so " T_A,
	// ,T_B" gives [T_A, T_B]. Between the clear and the refill, intercept can see an empty list.
	// On failure the previous entries are restored if the list is still empty, then
	// IllegalArgumentException is thrown.
	private void handlePropOfRemoveKeyTableEnabledFilters(String removeKeyTableEnabledFilters) {
		if (removeKeyTableEnabledFilters != null) {
			List<String> bakList = new ArrayList<String>(
					removeKeyTableEnabledFilterList.size());
			bakList.addAll(removeKeyTableEnabledFilterList);
			removeKeyTableEnabledFilterList.clear();
			try {
				String[] removeKeyTableEnabledFilterArr = removeKeyTableEnabledFilters
						.split(",");
				for (String removeKeyTabEnabledFilter : removeKeyTableEnabledFilterArr) {
					if (!"".equals(removeKeyTabEnabledFilter.trim())) {
						removeKeyTableEnabledFilterList
								.add(removeKeyTabEnabledFilter.trim());
					}
				}
			} catch (Exception e) {
				log.error("removeKeyTableEnabledFilters[{}] is invalid!!!",
						removeKeyTableEnabledFilters, e);
				if (removeKeyTableEnabledFilterList.isEmpty()) {
					removeKeyTableEnabledFilterList.addAll(bakList);
				}
				throw new IllegalArgumentException("removeKeyTableEnabledFilters is invalid!!!");//主动抛出异常
			}
		}
	}

	// Same rebuild as the table list, but for id regexes. The memo map is cleared only after the
	// new list is complete, so cached true results from old patterns stop applying.
	private void handlePropOfRemoveKeyEnabledFilters(String removeKeyEnabledFilters) {
		if (removeKeyEnabledFilters != null) {
			List<String> bakList = new ArrayList<String>(
					removeKeyEnabledFilterList.size());
			bakList.addAll(removeKeyEnabledFilterList);
			removeKeyEnabledFilterList.clear();
			try {
				String[] removeKeyEnabledFilterArr = removeKeyEnabledFilters
						.split(",");
				for (String removeKeyEnabledFilter : removeKeyEnabledFilterArr) {
					if (!"".equals(removeKeyEnabledFilter.trim())) {
						removeKeyEnabledFilterList.add(removeKeyEnabledFilter
								.trim());
					}
				}
			} catch (Exception e) {
				log.error("removeKeyEnabledFilters[{}] is invalid!!!",
						removeKeyEnabledFilters, e);

				if (removeKeyEnabledFilterList.isEmpty()) {
					removeKeyEnabledFilterList.addAll(bakList);
				}
				throw new IllegalArgumentException("removeKeyEnabledFilters is invalid!!!");//主动抛出异常
			}
			// 规则变更，原有的判断结果需要清空（规则重建完成后再清空）
			removeKeyEnabledMap.clear();
		}
	}

	// Returns the memoized true if present. Otherwise it compiles each pattern and uses find(), so
	// a pattern without anchors matches anywhere in the id; with ^123.*,^order_list.* the id
	// order_list.update1 matches the second pattern. An invalid regex throws
	// PatternSyntaxException, which intercept catches and logs.
	private boolean isRemoveKeyEnabledByUpdateIdFilter(String updateId) {
		Boolean isCustomRemoveKeyEnabled = removeKeyEnabledMap.get(updateId);
		if (isCustomRemoveKeyEnabled != null) {
			return isCustomRemoveKeyEnabled;
		}

		// 判断是否配置为需要进行removeKey
		isCustomRemoveKeyEnabled = false;
		for (String removeKeyEnabledFilter : removeKeyEnabledFilterList) {
			Pattern pattern = Pattern.compile(removeKeyEnabledFilter);
			Matcher matcher = pattern.matcher(updateId);
			isCustomRemoveKeyEnabled = (matcher.find());
			if (isCustomRemoveKeyEnabled) {
				break;
			}
		}
		if (isCustomRemoveKeyEnabled) {
			removeKeyEnabledMap.put(updateId, isCustomRemoveKeyEnabled);
		}
		return isCustomRemoveKeyEnabled;
	}

	/**
	 * @return the cache
	 */
	private ICache getCache() {
		// On IOException it returns null and leaves cache unset, so the next call tries
		// CacheFactory again.
		if (cache == null) {
			try {
				cache = CacheFactory.getInstance().getCache(configLocation);
			} catch (IOException e) {
				log.error("无法获取cache客户端！请检查配置是否有误！", e);
				return null;
			}
		}
		return cache;
	}

	public BlockingQueue<String> getQueue() {
		return queue;
	}

	/**
	 * @return the cacheObjDir
	 */
	public String getCacheObjDir() {
		return cacheObjDir;
	}


	// One looping task per pool thread. Each execute takes at most one table from the shared queue
	// and clears its cached results.
	protected class AsynchronizedRemoveKeyTask extends
			AbstractInfiniteLoopTask {
		private RemoveKeyOnUpdatePlugin plugin;
		private BlockingQueue<String> queue;
		private AtomicLong lastTime = new AtomicLong(0);

		protected AsynchronizedRemoveKeyTask(RemoveKeyOnUpdatePlugin plugin) {
			this.plugin = plugin;
			this.queue = plugin.getQueue();
		}

		/**
		 * Returns false only when no table arrived within 3 seconds. A processed table, an
		 * interrupt or any removal error all return true.
		 */
		public boolean execute() {

			if (System.currentTimeMillis() - lastTime.longValue() > 2000) {
				lastTime.getAndSet(System.currentTimeMillis());
			}
			try {
				String table = queue.poll(3000, TimeUnit.MILLISECONDS);
				if (table == null) {
					return false;
				}
				// 生效的顶层目录先删除自身顶层目录下的缓存数据
				removeKeyWithTable(table, plugin.getCacheObjDir());
				// 检查是否有其他顶层目录列表
				if (otherCacheObjDirList != null
						&& otherCacheObjDirList.size() > 0) {
					// 检查是否需要删除其他顶层目录下面的缓存对象
					for (String otherDir : otherCacheObjDirList) {
						// Each extra top directory is cleared for the same table name, reading its
						// own table and selectId sets.
						removeKeyWithTable(table, otherDir);
					}
				}
				return true;
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					log.warn("从异步缓存队列取selectId时发生InterruptedException");
				} else {
					log.error("根据更新表清除key时出错！", e);
				}

			}
			return true;
		}

		/**
		 * 这里根据表名获取到selectId，然后再根据selectId获取所有KEY进行删除
		 * 
		 * @param table
		 * @param cacheDir
		 */
		private void removeKeyWithTable(String table, String cacheDir) {
			// Reads the set at cacheDir + cacheTab2SelectIdDir + table, the key
			// UpdatedTable2SelectIdMapBuilder fills. For each selectId it then reads the set at
			// cacheDir + cacheSelectId2KeysDir + selectId, and removes every cached key formed as
			// the selectId followed by a member.
			Collection<? extends Object> selectIds = null;
			ICache cacheClient = plugin.getCache();
			// getMembers is called only when isAlive reports the set key exists. Otherwise nothing
			// is removed for this directory.
			if (cacheClient.isAlive(cacheDir + Constants.cacheTab2SelectIdDir + table)) {
				selectIds = cacheClient.getMembers(cacheDir + Constants.cacheTab2SelectIdDir
						+ table);
			}
			if (selectIds != null) {
				List<String> keyList = new LinkedList<String>();
				for (Object objSelectId : selectIds) {
					String selectId = (String) objSelectId;
					// 根据selectId获取所有key并进行删除处理
					Collection<? extends Object> list = cacheClient
							.getMembers(cacheDir + Constants.cacheSelectId2KeysDir + selectId);
					if (list != null) {
						keyList.clear();
						for (Object o : list) {
							String key = selectId + o;
							keyList.add(key);
							// Keys are sent in batches once the list exceeds 50 per server. With 2
							// servers a batch goes out at 101 keys, and the remainder is sent in
							// one last call after the loop. keyList is reused and cleared for each
							// selectId.
							if (keyList.size() > 50 * cacheClient.getServers().length) {
								// 每(50*服务器数)个key为一个小组
								cacheClient.batchRemove(cacheDir, keyList);
								keyList.clear();
							}
						}
						if (keyList.size() > 0) {
							// 剩余不满一组的key，处理
							cacheClient.batchRemove(cacheDir, keyList);
							// 批量删除
						}
					}
				}
			}
		}

	}

	/**
	 * 对属性变更观察者
	 * 
	 * 
	 */
	protected class MyPropertyObserver implements PropertyObserver {

		/**
		 * Runs on each property change. A key absent for the cache client module yields null, and
		 * the matching handler then leaves that setting untouched. A handler exception propagates
		 * out of this method and skips the later handlers.
		 */
		public void handleProperty(Properties props) {
			String _cacheObjDir = (String) ObservablePropertyHolder
					.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE,
							"dbQryCache.cacheObjDir");
			if (_cacheObjDir != null) {
				cacheObjDir = Utils.checkAndRebuildTopDir(_cacheObjDir);
			}

			String removeKeyEnabledFilters = (String) ObservablePropertyHolder
					.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE,
							"dbQryCache.removeKeyEnabledFilter");
			handlePropOfRemoveKeyEnabledFilters(removeKeyEnabledFilters);

			// removeKeyTableEnabledFilterList配置
			String removeKeyTableEnabledFilters = (String) ObservablePropertyHolder
					.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE,
							"dbQryCache.removeKeyTableEnabledFilter");
			handlePropOfRemoveKeyTableEnabledFilters(removeKeyTableEnabledFilters);

			// otherCacheObjDirs配置，使用otherCacheObjDirList来存储其他的顶层目录
			String otherCacheObjDir = (String) ObservablePropertyHolder
					.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE,
							"dbQryCache.otherCacheObjDirs");
			handlePropOfOtherCacheObjDir(otherCacheObjDir);
		}
	}
}
