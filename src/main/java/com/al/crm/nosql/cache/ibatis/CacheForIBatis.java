/*
 * Serves as a MyBatis second-level cache on top of the application cache base class, turning each
 * MyBatis CacheKey into a DbQryCacheKey built from the statement id, paging bounds, SQL and SQL
 * parameters. Whenever the base class stores a result it calls putOtherIntoCache, which also
 * records in the backing cache the set of select ids for each table named in the SQL, the set of
 * keys for each select id and, when enabled, the SQL text. The concurrent map cacheSelectId
 * records per instance which table mappings and SQL texts were already written, so repeated
 * queries skip those writes. Settings arrive through handleProperties as dbQryCache.* properties.
 */
package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.AbstractCacheForApp;
import com.al.crm.nosql.cache.Constants;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.ICacheKey;
import com.al.crm.nosql.cache.util.Utils;
import com.al.crm.nosql.cache.util.thread.AbstractInfiniteLoopTask;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * iBatis缓存，此类可以作为iBatis缓存的直接配置项。
 *
 */
public class CacheForIBatis extends AbstractCacheForApp implements Cache {
    
	private static Logger log = LoggerFactory.getLogger(CacheForIBatis.class);
	
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    
    /**
     * Used as a concurrent set: only the keys matter, and each value is a placeholder Object. Keys
     * are selectIdWithSqlHashCode for written table mappings, and the same value prefixed with
     * cacheSqlSubDir for written SQL texts.
     */
    private Map<String, Object> cacheSelectId = new ConcurrentHashMap<String, Object>();
    
    private String cacheSqlSubDir = Constants.cacheSqlSubDir;
    
    /**
     * Parsed with Boolean.parseBoolean on each put, so only "true" in any letter case turns SQL
     * caching on; any other text turns it off.
     */
    private String needCacheSql = "true";
    
    /**
     * 需要显式调用父类AbstractCacheForApp的构造函数；
     */
    public CacheForIBatis() {
        // Instances created through the no-argument constructor get the id "default".
        super("default");
    }
    
    public CacheForIBatis(String id) {
    	super(id);
    }
    

    public ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

    public int getSize() {
        return 0;
    }
    
    /**
     * Casts the key to DbQryCacheKey, so it relies on extractCacheKey having built the key; the
     * table and select-id mappings are attempted on every put, the SQL only when needCacheSql
     * allows it.
     */
    @Override
	protected void putOtherIntoCache(ICacheKey cacheKey, ICache cache) {
        //将SelectId和参与查询的数据库TABLES的映射关系也一并加入到缓存中；
        putTab2SelectIdIntoCache((DbQryCacheKey)cacheKey, cache);
        //将SelectId和KEY(不包含select_id)加载到缓存中；
        putSelectId2KeyIntoCache((DbQryCacheKey)cacheKey, cache);
        //needCacheSql为true时将SQL语句也一并加入到缓存中；
        if (Boolean.parseBoolean(needCacheSql)) {
            putSqlIntoCache(cache, (DbQryCacheKey)cacheKey);
        }
    }
    
    private void putSelectId2KeyIntoCache(DbQryCacheKey cacheKey, ICache cache) {
        try {
            String selectId = cacheKey.getSelectId();
            // Each put adds its key, minus the select id, to the set stored under its select id;
            // when the server is not alive the addition is skipped and only logged.
            if (cache.isAlive(cacheObjDir + Constants.cacheSelectId2KeysDir + selectId)) {
                cache.sadd(cacheObjDir + Constants.cacheSelectId2KeysDir + selectId, cacheKey.getKeyWithoutSelectId());
            } else {
                log.warn("Cache Server is not alive when put data!!!");
            }
        } catch (Exception e) {
            log.error("将数据(与一个select_id相关的key)放入缓存时出错，{}", e);
        }
    }
    
    private void putTab2SelectIdIntoCache(DbQryCacheKey cacheKey, ICache cache) {
        // Runs once per select id and SQL hash as long as the writes succeed. For example, a query
        // joining two tables adds its select id to both tables' sets; if the second table's server
        // check fails, written stays false, so the next put repeats both adds.
        if (!cacheSelectId.containsKey(cacheKey.getSelectIdWithSqlHashCode())) {
            //所有表都写入后才记为已写入，缓存服务不可用时下次再写
            boolean written = true;
            String selectId = cacheKey.getSelectId();
            List<String> tabList = Utils.extractTableNameInSelect(cacheKey.getSql());
            for (String table : tabList) {
                if (cache.isAlive(Utils.contractDir(cacheObjDir, Constants.cacheTab2SelectIdDir) + table)) {
                    cache.sadd(Utils.contractDir(cacheObjDir, Constants.cacheTab2SelectIdDir) + table, selectId);
                } else {
                    written = false;
                    log.warn("Cache Server is not alive when put data!!!");
                }
            }
            // With memcached as the backend, the extracted table names are also added to one
            // shared table-list entry on every pass through here, with no server check.
            if (ICache.CACHE_BACKEND_MEMCACHED.equals(cache.getCacheBackend())) {
                cache.sadd(Utils.contractDir(cacheObjDir, Constants.tableListDir) + Constants.tableListKey, tabList);
            }
            if (written) {
                cacheSelectId.put(cacheKey.getSelectIdWithSqlHashCode(), new Object());
            }
        }
    }
    
    /**
     * 将SelectIdWithSqlHashCode和Sql语句存放到缓存中；
     */
    private void putSqlIntoCache(ICache cache, DbQryCacheKey cachedKey) {
        // The marker goes in before the write, so each instance sends the SQL at most once per key
        // even if the write throws. The prefix keeps these markers apart from the table-mapping
        // ones.
        if (!cacheSelectId.containsKey(cacheSqlSubDir + cachedKey.getSelectIdWithSqlHashCode())) {
            cacheSelectId.put(cacheSqlSubDir + cachedKey.getSelectIdWithSqlHashCode(), new Object());
            try {
                cache.put(cacheObjDir + cacheSqlSubDir, cachedKey.getSelectIdWithSqlHashCode(), cachedKey.getSql());
            } catch (Exception e) {
                log.error("将SQL缓存时出错，{}", e);
            }
        }
    }
    
    @Override
    protected ICacheKey extractCacheKey(Object key) {
        if (key instanceof CacheKey) {
            // Reads, through reflection, the list of values MyBatis fed into its CacheKey; the
            // positions used below follow the layout noted in the existing comment.
            Field fUpdateList = ReflectionUtils.findField(CacheKey.class, "updateList");
            ReflectionUtils.makeAccessible(fUpdateList);
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>)ReflectionUtils.getField(fUpdateList, key);
            //list<0>=selectId, 1=offset, 2=limit, 3=sql, 从第5个开始为SQL的参数；
            String selectId = String.valueOf(list.get(0));
            StringBuilder sqlParams = new StringBuilder();
            // Joins the parameters from index 4 onward with underscores. For example, [sel, 0, 10,
            // sql, 7, a] gives "7_a"; with only the four fixed entries the parameter string stays
            // empty.
            if (list.size() > 4) {
            	sqlParams.append(String.valueOf(list.get(4)));
	            for (int i = 5;i < list.size();i++) {
	            	sqlParams.append("_").append(list.get(i));
	            }
            }
            DbQryCacheKey cachedKey = new DbQryCacheKey(selectId, sqlParams.toString(), 
            		String.valueOf(list.get(3)), getKeySuffixFromStaticClassAttr());
            // Entry 2 must parse as an integer. Offset and limit join the key only when a real
            // limit is set; with default RowBounds the limit equals NO_ROW_LIMIT and both are left
            // out.
            if (RowBounds.NO_ROW_LIMIT != Integer.valueOf(String.valueOf(list.get(2)))) {
            	cachedKey.setOffset(String.valueOf(list.get(1)));
            	cachedKey.setLimit(String.valueOf(list.get(2)));
            }
			try {
				// If the configured maximum is positive and the key's bytes plus the directory
				// length exceed it, the parameters are replaced by "HC" and their string hash. For
				// example, with a maximum of 250, a 240-byte key under a 20-character directory
				// totals 260 and is shortened. Errors from getCache are logged and the full key is
				// kept.
				if (getCache().getMaxKeyLen() > 0 && cachedKey.toString().getBytes().length + 
						cacheObjDir.length() > getCache().getMaxKeyLen()) {
					cachedKey.setQryParam("HC" + sqlParams.toString().hashCode());
				}
			} catch (Exception e) {
				log.error("获取缓存对象实例出错！", e);
			}
            return cachedKey;
        }
        // Any other key type becomes a key from its toString alone, with no SQL, parameters or
        // suffix.
        return new DbQryCacheKey(key.toString(), null, null, null);
    }
    
    private String[] extractSelectIdSql(Object key) {
    	String[] selectIdSql = new String[2];
    	String[] keys = key.toString().split(":");
    	selectIdSql[0] = keys[2];
    	selectIdSql[1] = keys[5];
    	return selectIdSql;
    }
    
    @Override
    protected void handleProperties(Properties props) {
        //从配置项中获取值！
        super.handleProperties(props);
        //dbQryCache.cacheObjDir:NAME
        if (null != props.getProperty("dbQryCache.cacheObjDir")) {
            setCacheObjDir(props.getProperty("dbQryCache.cacheObjDir"));
            //目录可能已变，表名与selectId的映射需在新目录下重新写入
            cacheSelectId.clear();
        }
        //dbQryCache.asynchronizedCache:true/false
        if (null != props.getProperty("dbQryCache.asynchronizedCache")) {
            setAsynchronizedCache(props.getProperty("dbQryCache.asynchronizedCache"));
        }
        //dbQryCache.maxSizePerObj
        if (null != props.getProperty("dbQryCache.maxSizePerObj")) {
            setMaxSizePerObj(Integer.parseInt(props.getProperty("dbQryCache.maxSizePerObj")));
        }
        //dbQryCache.minAsynThreads
        if (null != props.getProperty("dbQryCache.minAsynThreads")) {
            setMinAsynThreads(props.getProperty("dbQryCache.minAsynThreads"));
        }
        //dbQryCache.maxAsynThreads
        if (null != props.getProperty("dbQryCache.maxAsynThreads")) {
            setMaxAsynThreads(props.getProperty("dbQryCache.maxAsynThreads"));
        }
        //dbQryCache.needCount:true/false
        if (null != props.getProperty("dbQryCache.needCount")) {
            setNeedCount(props.getProperty("dbQryCache.needCount"));
        }
        //dbQryCache.needCacheSql:true/false
        if (null != props.getProperty("dbQryCache.needCacheSql")) {
            setNeedCacheSql(props.getProperty("dbQryCache.needCacheSql"));
        }
        //dbQryCache.cacheCountSubDir
        if (null != props.getProperty("dbQryCache.cacheCountSubDir")) {
            setCacheCountSubDir(props.getProperty("dbQryCache.cacheCountSubDir"));
        }
        //dbQryCache.keySuffix.staticClassAttr
        if (null != props.getProperty("dbQryCache.keySuffix.staticClassAttr")) {
            setStaticClassAttrOfKeySuffix(props.getProperty("dbQryCache.keySuffix.staticClassAttr"));
        }
        //dbQryCache.threadCacheEnabled:[true|false]thread cache enabled
        if (null != props.getProperty("dbQryCache.threadCacheEnabled")) {
            setThreadCacheEnabled(Boolean.parseBoolean(props.getProperty("dbQryCache.threadCacheEnabled")));
        }
        //dbQryCache.localCacheEnabled:[true|false]local cache enabled
        if (null != props.getProperty("dbQryCache.localCacheEnabled")) {
            setLocalCacheEnabled(Boolean.parseBoolean(props.getProperty("dbQryCache.localCacheEnabled")));
        }
        //dbQryCache.maxLocalCacheSize
        if (null != props.getProperty("dbQryCache.maxLocalCacheSize")) {
            setMaxLocalCacheSize(Integer.parseInt(props.getProperty("dbQryCache.maxLocalCacheSize")));
        }
        //dbQryCache.flushLocalCache:any value triggers the flush
        if (null != props.getProperty("dbQryCache.flushLocalCache")) {
            // The server entries are removed first, using the local key set, before that set is
            // emptied; in the other order there would be no keys left to remove.
            clearCacheServer(localCache.keySet());
            log.debug("begin clear local cache...");
            localCache.clear();
        }
        //dbQryCache.logSlowerThan: only number
        if (null != props.getProperty("dbQryCache.logSlowerThan")) {
            setLogSlowerThan(Long.parseLong(props.getProperty("dbQryCache.logSlowerThan")));
        }
    }

    private void clearCacheServer(Set<ICacheKey> cacheKeys) {
        // A null or empty set makes no call to the server. Otherwise all keys are removed in one
        // batch under cacheObjDir, and a failure is only logged.
        if (null != cacheKeys && !cacheKeys.isEmpty()) {
            List<String> keyList = new LinkedList<String>();
            for (ICacheKey ck : cacheKeys) {
                keyList.add(ck.getKey());
            }
            try {
                getCache().batchRemove(cacheObjDir, keyList);
            } catch (Exception e) {
                log.error("批量清除key时发生异常!", e);
            }
        }
    }

	
	public String getNeedCacheSql() {
		return needCacheSql;
	}

	public void setNeedCacheSql(String needCacheSql) {
		this.needCacheSql = needCacheSql;
	}

	public void setCacheSqlSubDir(String cacheSqlSubDir) {
		// The sub-directory is passed through Utils.checkAndRebuildSubDir before it is stored;
		// until then the value from Constants applies.
		this.cacheSqlSubDir = Utils.checkAndRebuildSubDir(cacheSqlSubDir);
	}

	public String getCacheSqlSubDir() {
		return cacheSqlSubDir;
	}

    @Override
    public void clear() {
    }

	@Override
	protected AbstractInfiniteLoopTask newAsynchronizedCacheTask(AbstractCacheForApp cacheForApp) {
		return new AsynchronizedCacheTask(this);
	}

}
