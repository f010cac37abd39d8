/*
 * Reads and writes values in a memcached cluster through the Whalin client, set up from
 * memcached.* properties. init configures the default SockIOPool, copies its servers, weights and
 * hashing into a MemKeyServerMap for key-to-server lookup, and builds the main client. It then
 * builds a second pool and client named GET_KEY, used for stats dumps and liveness checks, and
 * last schedules the connection-status task. Plain get, set, delete and counters go straight to
 * the main client, while set members are kept as one comma-joined string that is updated with gets
 * plus add or cas retries.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheException;
import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;
import com.al.crm.nosql.cache.util.AscCountComparator;
import com.al.crm.nosql.cache.util.DescCountComparator;
import com.al.crm.nosql.cache.util.Utils;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.schooner.MemCached.MemcachedItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memcached缓存实现
 */
public class MemcachedCache extends AbstractCache implements ICache
{
	private static Logger log = LoggerFactory.getLogger(MemcachedCache.class);
	/**
	 * 250 is memcached's key length limit; getMaxKeyLen returns it.
	 */
	private static int MAX_KEY_LEN = 250;
	private SockIOPool pool;
	private MemCachedClient mcClient;
	/**
	 * A second pool on the same servers, so stats dumps and liveness probes use connections apart
	 * from the main client.
	 */
	private SockIOPool getKeyPool;
	private MemCachedClient getKeyClient;
	/**
	 * A copy of the pool's bucket layout, used by getServerPortByKey to find the server that owns
	 * a key.
	 */
	private MemKeyServerMap keyServerMap;
	private Random random = new Random();

	public MemcachedCache(String propFile) throws IOException {
		super(propFile);
	}

	public MemcachedCache(Properties props) {
		super(props);
	}
	public MemcachedCache() throws IOException
	{
		super();
	}
	/**
	 * Loaded on first use from the memcached.servers setting and reset to null by destroy, so the
	 * next init or getServers reads the setting again.
	 */
	private String memcached_servers = null;

	@Override
	protected void init(Properties props) {
		
		pool = SockIOPool.getInstance();
		//memcached.servers=server1:port1,server2:port2,..,serverN:portN
		if(memcached_servers == null){
			memcached_servers = getCacheServerUrl("memcached.servers");
		}
		pool.setServers(memcached_servers.split(","));
		//每台server的权重,memcached.weights=w1,w2,w3..，未配置时每台权重为1
		String[] weightValues = props.getProperty("memcached.weights", memcached_servers.replaceAll("[^,]+", "1")).split(",");
		Integer[] weights = new Integer[weightValues.length];
		for(int i=0;i< weightValues.length; i++){
			weights[i] = Integer.parseInt(weightValues[i]);
		}
		pool.setWeights(weights);
		
		// 以下连接池参数仅在配置存在时设置
		if(props.getProperty("memcached.initConn") != null)pool.setInitConn(Integer.parseInt(props.getProperty("memcached.initConn")));
		
		if(props.getProperty("memcached.minConn") != null)pool.setMinConn(Integer.parseInt(props.getProperty("memcached.minConn")));
		
		if(props.getProperty("memcached.maxConn") != null)pool.setMaxConn(Integer.parseInt(props.getProperty("memcached.maxConn")));
		
		if(props.getProperty("memcached.maxIdle") != null)pool.setMaxIdle(Integer.parseInt(props.getProperty("memcached.maxIdle")));
		
		if(props.getProperty("memcached.maxBusyTime") != null)pool.setMaxBusyTime(Long.parseLong(props.getProperty("memcached.maxBusyTime")));

		if(props.getProperty("memcached.maintSleep") != null)pool.setMaintSleep(Long.parseLong(props.getProperty("memcached.maintSleep")));

		if(props.getProperty("memcached.failover") != null)pool.setFailover(Boolean.parseBoolean(props.getProperty("memcached.failover")));
		
		if(props.getProperty("memcached.failback") != null)pool.setFailback(Boolean.parseBoolean(props.getProperty("memcached.failback")));
		
		if(props.getProperty("memcached.aliveCheck") != null)pool.setAliveCheck(Boolean.parseBoolean(props.getProperty("memcached.aliveCheck")));

		if(props.getProperty("memcached.nagle") != null)pool.setNagle(Boolean.parseBoolean(props.getProperty("memcached.nagle")));
		
		if(props.getProperty("memcached.socketTO") != null)pool.setSocketTO(Integer.parseInt(props.getProperty("memcached.socketTO")));
		
		if(props.getProperty("memcached.socketConnectTO") != null)pool.setSocketConnectTO(Integer.parseInt(props.getProperty("memcached.socketConnectTO")));
		
		if(props.getProperty("memcached.hashingAlg") != null)pool.setHashingAlg(Integer.parseInt(props.getProperty("memcached.hashingAlg")));
		// Runs after servers, weights and hashing are set on the pool, since the map copies them
		// from there.
		initKeyServerMap();
		pool.initialize();
		// memcached.binaryProtocal未配置或为true时使用二进制协议
		if(props.getProperty("memcached.binaryProtocal") != null && !Boolean.parseBoolean(props.getProperty("memcached.binaryProtocal"))){
			mcClient = new MemCachedClient();
		}else{
			mcClient = new MemCachedClient(true);
		}
		//构造getKeyPool
		getKeyPool = SockIOPool.getInstance("GET_KEY");
		getKeyPool.setServers(pool.getServers());
		getKeyPool.setWeights(pool.getWeights());
		getKeyPool.setHashingAlg(pool.getHashingAlg());
		getKeyPool.initialize();
		
		getKeyClient = new MemCachedClient("GET_KEY");
		
		// Started last, once the servers are known, because the task is built from getServers().
		startConnStatusMgrThread();
		
	}
	
	/**
	 * Needs the pool's servers, weights and hashing already set; consistent hashing builds
	 * consistent buckets, any other algorithm plain weighted buckets.
	 */
	protected void initKeyServerMap(){
		keyServerMap = new MemKeyServerMap();
		keyServerMap.setHashingAlg(pool.getHashingAlg());
		keyServerMap.setServers(pool.getServers());
		keyServerMap.setWeights(pool.getWeights());
		
		/*
		 *  regardless of which hashing algorithm we are using, on a modula or
		 *  w/ the consistent hashing, we need to build a list of fairly equally
		 *  distributed buckets and their corresponding servers to which they map
		 *  hashes to generate buckets based on
		 */
		if (keyServerMap.getHashingAlg() == SockIOPool.CONSISTENT_HASH)
		{
			keyServerMap.populateConsistentBuckets();
		}
		else
		{
			keyServerMap.populateBuckets();
		}
	}
	

	
	@Override
	protected Object getValue(Object key) {
		// Byte-array keys are decoded as UTF-8 before the lookup; any other key uses its
		// toString().
		if(key instanceof byte[]){
			return mcClient.get(new String((byte[])key, StandardCharsets.UTF_8));
		}else{
			return mcClient.get(key.toString());
		}
	}
	public int getExpireTime(String key) {
		return 0;
	}
	
	public int getExpireTime(String dir,String key) {
		return 0;
	}
	@Override
	protected void setValue(String key, Object value, int expireTime) {
		if(value instanceof byte[]){
			// expireTime is in seconds; multiplying by 1000L keeps the product a long, so
			// 3,000,000 seconds gives 3,000,000,000 ms without int overflow. Zero or negative
			// stores with no expiry.
			if(expireTime>0){
				mcClient.set(key, value,new Date(expireTime*1000L));
			}else{
				mcClient.set(key, value);
			}
			
		}else{
			// Values that are not byte arrays are stored as their toString() text, so a later read
			// gives a String, not the original object.
			if(expireTime>0){
				mcClient.set(key, value.toString(),new Date(expireTime*1000L));
			}else{
				mcClient.set(key, value.toString());
			}
			
		}
	}

	public void setExpireTime(String key, int expireTime) {

	}
	
	public void setExpireTime(String dir,String key, int expireTime) {

	}
	/**
	 * Every decr overload ends here: decr("k") calls decr(null, "k"), which calls decr(null, "k",
	 * 1), and the client's addOrDecr runs on genCacheKey(dir, key).
	 */
	public long decr(String dir, String key, long value) {
		return mcClient.addOrDecr(genCacheKey(dir,key), value);
	}
	public long decr(String dir, String key) {
		return this.decr(dir, key, 1);
	}

	public long decr(String key) {
		return this.decr(null, key);
	}

	public long decr(String key, long value) {
		return this.decr(null, key, value);
	}
	/**
	 * Every incr overload ends here with a step of 1 when none is given, calling the client's
	 * addOrIncr on genCacheKey(dir, key).
	 */
	public long incr(String dir, String key, long value) {
		return mcClient.addOrIncr(genCacheKey(dir,key), value);
	}

	public long incr(String key, long value) {
		return this.incr(null, key, value);
	}
	public long incr(String dir, String key) {
		return this.incr(dir, key, 1);
	}

	public long incr(String key) {
		return this.incr(null,key);
	}

	public boolean remove(String dir, String key) {
		return mcClient.delete(genCacheKey(dir, key));
	}
	public boolean remove(String key) {
		return mcClient.delete(key);
	}



	public int getMaxKeyLen() {
		return this.MAX_KEY_LEN;
	}

	/**
	 * Splits the same comma list that init gave the pool, reloading it if destroy cleared it.
	 */
	public String[] getServers() {
		if(memcached_servers == null){
			memcached_servers = getCacheServerUrl("memcached.servers");
		}
		return memcached_servers.split(",");
	}

	public MemCachedClient getMcClient() {
		return mcClient;
	}

	@Override
	public List<String> reGetListKeys(String dir,String keyWord) {
		List<String> list = new LinkedList<String>();
    	Set<String> set  = new HashSet<String>();
		//得到每个slab的item统计信息
		Map<String,Map<String,String>> items = getKeyClient.statsItems();
		// statsItems returns item stats per server; an entry such as "items:5:number" = "120"
		// names slab 5 and says it holds 120 items.
		for(String itemKey : items.keySet()){
			Map<String,String> maps= items.get(itemKey);
			for (String mapsKey : maps.keySet()) {
				String mapsValue = maps.get(mapsKey);
				if(mapsKey.endsWith("number")){//"items:slabNumber:number"
					String[] arr = mapsKey.split(":");
					int slabNumber = Integer.valueOf(arr[1].trim());
					int limit = Integer.valueOf(mapsValue.trim());
					// The slab's item count is the dump limit, so the whole slab is listed in one
					// call.
					Map<String,Map<String,String>> dumpMaps = getKeyClient.statsCacheDump(slabNumber, limit);
					//得到每个slab中存储的所有节点：memacached本身的key
					for(String dumpKey : dumpMaps.keySet()){
						Map<String,String> allMap = dumpMaps.get(dumpKey);
						for(String key : allMap.keySet()){
							String needKey = null;
							// A dir keeps only keys that start with it and a keyWord only keys
							// that contain it; with neither, every key is kept.
							if(dir != null){
								if(keyWord != null){
									if(key.startsWith(dir) && key.indexOf(keyWord)>=0){
										needKey = key;
									}
								}else{
									if(key.startsWith(dir)){
										needKey = key;
									}
								}
							}else{
								if(keyWord != null){
									if(key.indexOf(keyWord)>=0){
										needKey = key;
									}
								}else{
									needKey = key;
								}
							}
							if(needKey != null){
								set.add(needKey);
							}
						}
					}
					
				}
			}
			
		}
		// The set drops keys met more than once; the list then follows HashSet order, not any
		// sort.
		list.addAll(set);
		if(log.isDebugEnabled()){
			log.debug("reGetListKeys size : "+list.size());
		}
		return list;
	}
	
	public long getKeyCount(String dir,String key){
		return mcClient.getCounter(genCacheKey(dir,key));
	}
	public long getKeyCount(String key){
		return getKeyCount(null, key);
	}

	public List<KeyCount> listTopCount(String dir, int sortFlag, boolean refresh, int offset,
			int limit){
		//此处不能直接读取,避免读取那些已经count=0的key
		List<String> keyList = listKeys(dir,null,null, refresh,0,-1);
		List<KeyCount> kcList = new LinkedList<KeyCount>();
		for(String key : keyList){
			// Each listed key is read with the one-argument getKeyCount, with no dir prefix added,
			// and counts of zero or less are dropped below.
			long count = getKeyCount(key);
			if(count > 0){
				KeyCount kc = new KeyCount();
				kc.setKey(key);
				kc.setCount(count);
				kcList.add(kc);
			}
		}
		// sortFlag为0时升序，否则降序
		if(sortFlag == 0){
			Collections.sort(kcList,new AscCountComparator());
		}else{
			Collections.sort(kcList,new DescCountComparator());
		}
		// Paging is done after sorting, so offset and limit count positions in the sorted list;
		// only the returned page has its keys trimmed.
		List<KeyCount> subList = Utils.getSubList(kcList, offset,limit);
		trimKeyPreFixInKeyCount(subList,dir);
		return subList;
	}

	public List<KeyCount> listTopCount(String dir, int sortFlag, int offset,
			int limit){
		return listTopCount(dir,sortFlag,false, offset, limit);
	}

	/**
	 * 去除KeyCount list 中key的前缀
	 * @param kcList
	 * @param dir
	 */
	private void trimKeyPreFixInKeyCount(List<KeyCount> kcList,String dir){
		for(KeyCount kc : kcList){
			// Cuts dir.length() characters from the front: with dir "cnt_", key "cnt_abc" becomes
			// "abc".
			kc.setKey(kc.getKey().substring(dir.length()));
		}
	}

	public void removeKeyCount(String dir, String key){
		remove(genCacheKey(dir, key));
	}

	public void removeKeyCount(String key){
		remove(key);
	}

	@Override
	public void destroy() {
		// Stops the status task first so it does not probe pools that are being shut down, then
		// resets the server list.
		connStatusMgrThread.setStoped(true);
		pool.shutDown();
		getKeyPool.shutDown();
		memcached_servers = null;
	}

	@Override
	protected String getServerPortByKey(String key) {
		String[] servers = getServers();
		// With one server there is nothing to look up; otherwise any error in the lookup gives
		// null.
		if(servers.length == 1){
			return servers[0];
		}else{
			try {
				return keyServerMap.getServerByKey(key,null);
			} catch (Exception e) {
				return null;
			}
		}
		
	}
	
	protected class MemConnStatusMgrThread extends CacheConnStatusMgrThread{

		private MemcachedCache client;

		public MemConnStatusMgrThread(MemcachedCache cacheClient, String[] servers) {
			super(cacheClient, servers);
			this.client = cacheClient;

		}

		@Override
		protected boolean isServerAlive(String server) {
			// The probe connection comes from the GET_KEY pool, so checks do not take connections
			// from the main client.
			SockIOPool.SockIO sockIO = client.getGetKeyPool().getConnection(server);
			if(sockIO != null){
				try {
					boolean isAlive = sockIO.isAlive();
					if(!isAlive){
						try{
							sockIO.trueClose();
						}catch(IOException e){
							log.error("In MemConnStatusMgrThread.isServerAlive, sockIO.trueClose fail!!!",e);
						}
						// A dead socket was already closed by trueClose, so it is set to null to
						// keep the finally block from calling close() on it.
						sockIO = null;
					}
					return isAlive;
				} finally {
					if (sockIO != null)
						sockIO.close();
				}
			}else{
				log.warn("sockIO is null!!!");
				return false;
			}
		}

		@Override
		protected void handleBeforeQuit() {
			
		}

	}
	
	private void startConnStatusMgrThread(){
		ScheduledExecutorService scheduled = CacheFactory.getStatusMonitorTreadPools();
		connStatusMgrThread = new MemConnStatusMgrThread(this,getServers());
		// First run after 5 seconds, then 3 seconds after each run ends.
		scheduled.scheduleWithFixedDelay(connStatusMgrThread, 5, 3, TimeUnit.SECONDS);
	}


	@Override
	protected String getServerPort(String server) {
		return server;
	}
	
	public SockIOPool getGetKeyPool(){
		return getKeyPool;
	}
	
	public void sadd(String key,String member){
		saddMember(key,member);
	
	}
	
	public void sadd(String key,List<String> members){
		saddMember(key, members);

	}
	
	/**
	 * Returns the merged comma list, or null when nothing is new. Old "a,b" plus "b" gives null,
	 * plus "c" gives "a,b,c"; a list ["b","c"] on "a,b" gives "a,b,c". With no old value the
	 * members are simply joined.
	 */
	private String filterMember(String oldValue,Object members){
		if(members instanceof String){
			String member = (String) members;
			if(oldValue == null || "".equals(oldValue)){
				return member;
			}else{
				if(Arrays.asList(oldValue.split(",")).contains(member)){
					return null;
				}else{
					return oldValue +","+member;
				}
			}
		}else{
			List<String> memList = (List<String>) members;
			if(oldValue == null || "".equals(oldValue)){
				StringBuilder newMember = new StringBuilder();
				for(Object mem:memList){
					String member = (String) mem;
					if(newMember.length() == 0){
						newMember.append(member);
					}else{
						newMember.append(",");
						newMember.append(member);
					}
				}
				return newMember.toString();
			}else{
				StringBuilder newMember = new StringBuilder();
				List<String> oldMembers = Arrays.asList(oldValue.split(","));
				for(Object mem:memList){
					String member = (String) mem;
					if(oldMembers.contains(member)){
						continue;
					}else{
						if(newMember.length() == 0){
							newMember.append(member);
						}else{
							newMember.append(",");
							newMember.append(member);
						}
					}
				}
				// null when every given member is already present, which saddMember treats as done
				// without writing.
				if(newMember.length() > 0){
					return oldValue +","+newMember.toString();
				}else{
					return null;
				}
			}
		}
	}
	
	/**
	 * 为了保证memcached的原子性操作，字符串拼接则采用了gets及cas命令组合方式
	 * @param key
	 * @param members
	 */
	private void saddMember(String key,Object members){
		boolean success = false;
		int tryCount = 0;
		long currTime = System.currentTimeMillis();
		// Each attempt reads value and cas id with gets; a missing key is created with add, an
		// existing one replaced with cas, so a concurrent writer makes the write fail and the loop
		// retry, up to 500 times.
		while(!success && tryCount <500){
			MemcachedItem item = mcClient.gets(key);
			String value = item != null &&  item.getValue() != null ? (String)item.getValue():null;
			String newValue = filterMember(value, members);
			if(newValue == null){
				success = true;
				break;
			}
			// key不存在时没有cas值，用add新建
			success = value == null ? mcClient.add(key, newValue) : mcClient.cas(key, newValue, item.getCasUnique());
			tryCount++;
			if(!success){//如果写入失败则等待随机时间再写
				//等待期间则休眠 50~1000 ms
				int sleepMillis = Math.abs(random.nextInt())%1000;
				while(sleepMillis < 50){
					sleepMillis = Math.abs(random.nextInt())%1000;
				}
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the loop ends without writing.
					Thread.currentThread().interrupt();
					break;
				}
			}else{
				break;
			}
		}
		long endTime = System.currentTimeMillis();
		if(!success && tryCount>=500){
			log.error("in Memcached Client, sadd tryCount >= 100 !!!!  cost time :{}",(endTime-currTime));
		}
	}
	
	public void srem(String key,String member){
		boolean success = false;
		int tryCount = 0;
		long currTime = System.currentTimeMillis();
		while(!success && tryCount <500){
			MemcachedItem item = mcClient.gets(key);
			String value = item != null && item.getValue() != null ? (String)item.getValue():null;
			// A missing key, or a member not in the list, ends the loop without a write.
			if(value == null ){
				success = true;
				break;
			}else{
				List<String> memList = new LinkedList<String>(Arrays.asList(value.split(",")));
				// Removes the first match only: "a,b,c" minus "b" gives "a,c"; removing the last
				// member stores "".
				if(memList.remove(member)){
					value = String.join(",", memList);
				}else{
					success = true;
					break;
				}
			}
			// Written with the cas id from this attempt's gets, so a change in between makes it
			// fail and retry.
			success = mcClient.cas(key, value, item.getCasUnique());
			tryCount++;
			if(!success){//如果写入失败则等待随机时间再写
				//等待期间则休眠 50~1000 ms
				int sleepMillis = random.nextInt()%1000;
				while(sleepMillis < 50){
					sleepMillis =  Math.abs(random.nextInt())%1000;
				}
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}else{
				break;
			}
		}
		long endTime = System.currentTimeMillis();
		if(!success && tryCount>=500){
			log.error("in Memcached Client, sadd tryCount >= 100 !!!!  cost time :{}",(endTime-currTime));
		}
	
	}
	
	public Collection<String> getMembers(String key){
		// Splits the stored comma list; a missing key gives null rather than an empty collection.
		Object value = mcClient.get(key);
		if(value != null){
			String[] ret = value.toString().split(",");
			return Arrays.asList(ret);
		}else{
			return null;
		}
	}
	
	public void batchRemove(String dir, List<String> keyList){
		for(String key : keyList){
			// Each key is combined with dir through genCacheKey before the delete.
			remove(genCacheKey(dir, key));
		}
	}
	
	public void removeAll(){
		// flushAll empties the servers; a false result is raised as a CacheException.
		if(!mcClient.flushAll()){
			throw new  CacheException("Call flushAll return false!!!");
		}
	}
	
	public String getCacheBackend(){
		return ICache.CACHE_BACKEND_MEMCACHED;
	}
	
	public boolean putIfNotExists(String key, Object object){
		
		return false;
	}
	
}
