/*
 * Wraps several cache clients, one per configured partition name, and forwards every ICache call
 * to the client that a pluggable routing strategy picks on each call. The constructor runs init,
 * which checks the properties and loads the strategy class by name. It then resolves one URL per
 * partition, either from the semicolon-separated list or from per-partition properties. Finally it
 * builds each client through CacheFactory from a copy of the shared properties plus the backend's
 * URL key. At call time getCurrentClient asks the strategy for a partition name and falls back to
 * the first configured partition when the answer is null.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;
import com.al.crm.nosql.cache.routing.ICacheRoutingStrategy;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * route strategy
 */
public class RouteCache implements ICache{
	
    /**
     * The value is split on ";" and its order matters: position i pairs with the i-th URL, and the
     * first name becomes the default partition.
     */
    public static final String cache_db_keys = "cache.db.keys";//数据分区名字
    
    /**
     * 用于redis集群，格式为【host:port;host2:port2】
     */
    public static final String cache_db_list = "cache.db.list";
    
    /**
     * Per-partition URLs are read from this prefix plus the name, e.g. "cache.db.a". Every
     * property starting with it is kept out of the client properties, which also drops
     * "cache.db.keys" and "cache.db.list", since both share the prefix.
     */
    private final String cache_db_prefix = "cache.db.";//数据分区信息前缀
    
    /**
     * Maps partition name to its client; init replaces this instance with a map sized to the
     * number of partitions.
     */
    private ConcurrentMap<String, ICache> routeCacheMap = new ConcurrentHashMap<String, ICache>();
    
    /**
     * Set by init to the first name in cache.db.keys and used whenever the strategy returns null.
     */
    private String def_db_key = null;
    
    private ICacheRoutingStrategy cacheRoutingStrategy;
    
    public RouteCache(Properties props){
        this.init(props);
    }
    protected void init(Properties props){
        //1.judge arguments
        if(!props.containsKey(cache_db_keys)){
            throw new IllegalArgumentException("RouteCache init the cache_db_keys must not be null");
        }
        // When init runs from the constructor this field is still null, so the strategy property
        // is required there; a strategy set later through the setter replaces the loaded one.
        if(cacheRoutingStrategy==null){
            if(!props.containsKey("cache.routing.strategy")){
                throw new IllegalArgumentException("RouteCache init the cacheRoutingStrategy must not be null");
            }
        }
        
        
        if(cacheRoutingStrategy==null){
            try {
                // Loaded through its no-arg constructor; a class that does not implement
                // ICacheRoutingStrategy fails the cast with a ClassCastException, which none of
                // the catches below handle.
                cacheRoutingStrategy = (ICacheRoutingStrategy)Class.forName(props.getProperty("cache.routing.strategy")).newInstance();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("RouteCache init the cacheRoutingStrategy not found class["+props.getProperty("cache.routing.strategy")+"]");
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("RouteCache init the cacheRoutingStrategy error:"+e.getMessage());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("RouteCache init the cacheRoutingStrategy error:"+e.getMessage());
            }
        }
        
        String str_db_keys = props.getProperty(cache_db_keys);
        // Java's split drops trailing empty strings, so "a;b;" yields two names, ["a","b"].
        String[] db_keys = str_db_keys.split(";");
        
        String[] redisUrls = null;
        
        String str_db_list = props.getProperty(cache_db_list);
        if(str_db_list!=null){
        	redisUrls = str_db_list.split(";");
        	// Extra URLs are ignored and too few fail, e.g. keys "a;b" with list "h1:6379" gives 1
        	// < 2 and throws.
        	if(redisUrls.length < db_keys.length){
        		throw new IllegalArgumentException("RouteCache the '"+cache_db_list+"' must configuration a url for each of '"+cache_db_keys+"'");
        	}
        }else {
        	// Fallback when no list is given: partition "a" must have its URL under "cache.db.a".
        	redisUrls = new String[db_keys.length];
            for(int i=0;i<db_keys.length;i++){
                String dbUrlKey = cache_db_prefix+db_keys[i];
                String redisUrl = props.getProperty(dbUrlKey);
                if(redisUrl==null){
                    throw new IllegalArgumentException("RouteCache the '"+db_keys[i]+"' must configuration url，for example "+dbUrlKey+"=redis://:test@192.168.56.101:6379/0");
                }
                redisUrls[i] = redisUrl;
            }
		}
        
        //3.示例化多个Redis Client
        Properties newProperty = new Properties();
        Set<Entry<Object, Object>> set = props.entrySet();
        Iterator<Entry<Object, Object>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Entry<Object, Object> entry = iterator.next();
			String key = (String)entry.getKey();
			// The cast assumes every property key is a String.
			if((!cache_db_keys.equals(key))&&!key.startsWith(this.cache_db_prefix)){
				newProperty.put(key, entry.getValue());
			}
		}
		
		routeCacheMap = new ConcurrentHashMap<String, ICache>(db_keys.length);
		String backend = props.getProperty("cache.backend");
		String backend_url_key = null;
		// The backend decides which property carries each client's URL: redis uses "redis.url",
		// memcached uses "memcached.servers", matched ignoring case. A missing or other value
		// throws, but only after the strategy and URLs have been resolved.
		if(ICache.CACHE_BACKEND_REDIS.equalsIgnoreCase(backend)){
			backend_url_key = "redis.url";
		}else if(ICache.CACHE_BACKEND_MEMCACHED.equalsIgnoreCase(backend)){
			backend_url_key = "memcached.servers";
		}else{
			throw new IllegalArgumentException("RouteCache init the cache.backend must be redis or memcached");
		}
		
		ICache client = null;
          
        for(int i=0;i<db_keys.length;i++){
        	String url = redisUrls[i];
        	// A fresh copy per partition, so each client sees only its own URL under the backend
        	// key.
        	Properties copyProp = new Properties();
        	copyProp.putAll(newProperty);
        	copyProp.put(backend_url_key, url);
        	client = CacheFactory.getInstance().getCache(copyProp);
        	// A duplicated partition name overwrites the earlier client in the map, while the
        	// default stays on the first name.
        	if(def_db_key==null){
            	def_db_key = db_keys[i];
            }
        	
            routeCacheMap.put(db_keys[i], client);
        }
        
    }
    
    

    /**
     * Takes effect for every later call, since each call resolves its client through this field.
     */
    public void setCacheRoutingStrategy(ICacheRoutingStrategy cacheRoutingStrategy) {
        this.cacheRoutingStrategy = cacheRoutingStrategy;
    }
    
    /*
     * get the current cache client which is mapped by routeStrategy
     */
    private ICache getCurrentClient(){
        ICache client = null;
        // Asked on every call, so the strategy may answer differently per thread or request.
        String name = cacheRoutingStrategy.currentCacheKey();
        if(name==null){
            client = routeCacheMap.get(def_db_key);
        }else {
            client = routeCacheMap.get(name);
        }
        // A name the strategy returns that is not in cache.db.keys ends here with an exception
        // that carries the name.
        if(client==null){
            throw new IllegalArgumentException("RouteCache in getCurrentClient() method the client is null , routing name = "+name);
        }
        return client;
    }
    @Override
    public void batchRemove(String dir, List<String> keyList) {
        // This and each delegate below resolve the client again per call, so two calls in a row
        // can reach different partitions if the strategy's answer changes between them.
        getCurrentClient().batchRemove(dir, keyList);
    }
    @Override
    public long decr(String key) {
        return getCurrentClient().decr(key);
    }
    @Override
    public long decr(String dir, String key) {
        return getCurrentClient().decr(dir, key);
    }
    @Override
    public long decr(String key, long value) {
        return getCurrentClient().decr(key, value);
    }
    @Override
    public long decr(String dir, String key, long value) {
        return getCurrentClient().decr(dir, key, value);
    }
    @Override
    public void destroy() {
    }
    @Override
    public String getCacheBackend() {
        // Reports the backend of the currently routed client only.
        return getCurrentClient().getCacheBackend();
    }
    @Override
    public int getExpireTime(String key) {
        return getCurrentClient().getExpireTime(key);
    }
    @Override
    public int getExpireTime(String dir, String key) {
        return getCurrentClient().getExpireTime(dir, key);
    }
    @Override
    public long getKeyCount(String dir, String key) {
        return getCurrentClient().getKeyCount(dir, key);
    }
    @Override
    public long getKeyCount(String key) {
        return getCurrentClient().getKeyCount(key);
    }
    @Override
    public int getMaxKeyLen() {
        return getCurrentClient().getMaxKeyLen();
    }
    @Override
    public Collection<String> getMembers(String key) {
        return getCurrentClient().getMembers(key);
    }
    @Override
    public long incr(String key) {
        return getCurrentClient().incr(key);
    }
    @Override
    public long incr(String dir, String key) {
        return getCurrentClient().incr(dir, key);
    }
    @Override
    public long incr(String key, long delta) {
        return getCurrentClient().incr(key, delta);
    }
    @Override
    public long incr(String dir, String key, long delta) {
        return getCurrentClient().incr(dir, key, delta);
    }
    @Override
    public List<KeyCount> listTopCount(String dir, int sortFlag, int offset, int limit) {
        return getCurrentClient().listTopCount(dir, sortFlag, offset, limit);
    }
    @Override
    public List<KeyCount> listTopCount(String dir, int sortFlag, boolean refresh, int offset, int limit) {
        return getCurrentClient().listTopCount(dir, sortFlag, refresh, offset, limit);
    }
    @Override
    public boolean putIfNotExists(String key, Object value) {
        return getCurrentClient().putIfNotExists(key, value);
    }
    @Override
    public boolean remove(String key) {
        return getCurrentClient().remove(key);
    }
    @Override
    public boolean remove(String dir, String key) {
        return getCurrentClient().remove(dir, key);
    }
    @Override
    public void removeAll() {
        // Clears only the partition chosen for this call, not every partition.
        getCurrentClient().removeAll();
    }
    @Override
    public void removeKeyCount(String dir, String key) {
        getCurrentClient().removeKeyCount(dir, key);
    }
    @Override
    public void removeKeyCount(String key) {
        getCurrentClient().removeKeyCount(key);
    }
    @Override
    public void sadd(String key, String value) {
        getCurrentClient().sadd(key, value);
    }
    @Override
    public void sadd(String key, List<String> values) {
        getCurrentClient().sadd(key, values);
    }
    @Override
    public void setExpireTime(String key, int expireTime) {
        getCurrentClient().setExpireTime(key, expireTime);
    }
    @Override
    public void setExpireTime(String dir, String key, int expireTime) {
        getCurrentClient().setExpireTime(dir, key, expireTime);
    }
    @Override
    public void srem(String key, String value) {
        getCurrentClient().srem(key, value);
    }
    @Override
    public <T> T get(String key, Class<T> c) {
        return getCurrentClient().get(key, c);
    }
    @Override
    public <T> T get(String dir, String key, Class<T> c) {
        return getCurrentClient().get(dir, key, c);
    }
    @Override
    public Object get(String key) {
        return getCurrentClient().get(key);
    }
    @Override
    public byte[] get(byte[] key) {
        return getCurrentClient().get(key);
    }
    @Override
    public Object get(String dir, String key) {
        return getCurrentClient().get(dir, key);
    }
    @Override
    public Object getRawData(String key) {
        return getCurrentClient().getRawData(key);
    }
    @Override
    public Object getRawData(String dir, String key) {
        return getCurrentClient().getRawData(dir, key);
    }
    @Override
    public String[] getServers() {
        // Returns the servers of the current partition alone.
        return getCurrentClient().getServers();
    }
    @Override
    public boolean isAlive(String key) {
        return getCurrentClient().isAlive(key);
    }
    @Override
    public boolean isAlive(String dir, String key) {
        return getCurrentClient().isAlive(dir, key);
    }
    @Override
    public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord, boolean refresh, int offset, int limit) {
        return getCurrentClient().listKeys(dir, excludeSubDirs, keyWord, refresh, offset, limit);
    }
    @Override
    public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord, int offset, int limit) {
        return getCurrentClient().listKeys(dir, excludeSubDirs, keyWord, offset, limit);
    }
    @Override
    public void put(String key, Object value, int expireTime, int maxSizePerObj) {
        getCurrentClient().put(key, value, expireTime, maxSizePerObj);
    }
    @Override
    public void put(String dir, String key, Object value, int expireTime, int maxSizePerObj) {
        getCurrentClient().put(dir, key, value, expireTime, maxSizePerObj);
    }
    @Override
    public void put(String key, Object value) {
        getCurrentClient().put(key, value);
    }
    @Override
    public void put(String dir, String key, Object value) {
        getCurrentClient().put(dir, key, value);
    }
    @Override
    public void put(String dir, String key, Object value, int expireTime) {
        getCurrentClient().put(dir, key, value, expireTime);
    }
	public void put(String key, Object value, int expireTime) {
		getCurrentClient().put(key, value, expireTime);
    }
	
	
	/*
	 * return ICache Instance
	 */
	@Override
	public ICache getCurrentCache(){
		// Returns the routed client itself, so a caller that keeps it bypasses routing for later
		// calls.
		return getCurrentClient();
	}

}
