/*
 * Layers an application-facing cache over a backend ICache that CacheFactory builds lazily from
 * localProps, with an optional per-thread map and an optional process-wide LRU map in front of it.
 * getObject checks the thread map, then the LRU map, then the backend, and on a backend hit fills
 * whichever front map is enabled. In asynchronous mode, writes and hit counts are wrapped in
 * KeyValueCache items and offered to a bounded queue, which AsynchronizedCacheTask threads in
 * taskPool drain; otherwise they go straight to the backend. Subclasses supply key extraction, the
 * loop task and extra writes, and configuration arrives through setConfigLocation and later
 * through the property observer.
 */
package com.al.crm.nosql.cache;

import com.al.crm.nosql.cache.util.LRUCache;
import com.al.crm.nosql.cache.util.Utils;
import com.al.crm.nosql.cache.util.thread.AbstractInfiniteLoopTask;
import com.al.crm.nosql.cache.util.thread.DefaultTaskPool;
import com.al.crm.nosql.cache.util.thread.IInfiniteLoopTaskPool;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * 
 * @ClassName: AbstractCacheForApp
 * @Description: 应用框架中的缓存实现抽象类。提供异步式缓存实现和基于属性的配置实现。
 *               使用异步式缓存，当缓存数据时，将根据传入的属性构造异步任务，将任务放入队列，并激活线程处理，以提高性能。
 *               异步式缓存通过先进先出的队列实现。异步任务均在AsynchronizedCacheTask内部实现。
 * 
 */

public abstract class AbstractCacheForApp {

	protected static Logger log = LoggerFactory
			.getLogger(AbstractCacheForApp.class);

	// 该缓存服务器的ID
	protected String id;
	/**
	 * Path of the properties file; setConfigLocation replaces it and loads localProps, from which
	 * getCache builds the client.
	 */
	protected String configLocation = ICache.DEFAULT_PROPERTIES_FILE_NAME;
	/**
	 * Backend client, created by getCache on first use and reused afterwards.
	 */
	protected ICache cache;
	// 放入任务的异步缓存队列
	protected BlockingQueue<KeyValueCache> cacheQueue = null;
	// 异步缓存队列的大小（默认2000）
	protected int queueSize = 2000;
	// 处理异步任务的线程池
	protected IInfiniteLoopTaskPool taskPool = new DefaultTaskPool();
	/**
	 * Directory under which every value is stored in the backend; hit counts go to this directory
	 * joined with cacheCountSubDir.
	 */
	protected String cacheObjDir = Constants.dbQryCacheObjDir;
	// 保存缓存计数数值所选用的ROOT下面的子目录
	protected String cacheCountSubDir = Constants.cacheCountSubDir;
	// 是否使用异步存储方式
	protected String asynchronizedCache = "true";
	/**
	 * Raw text of the last setMaxAsynThreads call; only the parsed number reaches taskPool.
	 */
	protected String maxAsynThreads;
	protected String minAsynThreads;
	/**
	 * Parsed with Boolean.parseBoolean on every read, so any text other than "true"
	 * (case-insensitive) leaves hit counting off.
	 */
	protected String needCount = "false";
	// 每个查询条件对应的Object最大存储的Object网页数目
	protected int maxSizePerObj = 1;
	/**
	 * Stays null until setConfigLocation runs. It holds the file properties overridden from
	 * uniconfig and is shared with CachePropertyObserver, which merges later changes into it.
	 */
	protected Properties localProps = null;

	// key后缀所用的类静态变量（或静态方法）全名，例如xxx.xxx.MDC，生成缓存key时取其值拼接到key后缀上
	protected String staticClassAttrOfKeySuffix = null;

	/**
	 * When true, getObject reads and fills the per-thread map and never fills localCache.
	 */
	protected boolean threadCacheEnabled = false;

	/**
	 * Turns on the process-wide LRU map, which is consulted after the thread map but filled only
	 * while the thread map is off.
	 */
	protected boolean localCacheEnabled = false;

	/***
	 * 线程级别的缓存
	 */
	protected static ThreadLocal<Map<ICacheKey, Object>> threadLocalCache = new ThreadLocal<Map<ICacheKey, Object>>();

	/**
	 * Must stay declared above localCache: field initializers run in order, and localCache reads
	 * this value as its capacity.
	 */
	protected int maxLocalCacheSize = 5000;

	/***
	 * 进程级别缓存，缓存使用lru的淘汰机制
	 */
	protected Map<ICacheKey, Object> localCache = new LRUCache(maxLocalCacheSize);

	/**
	 * Threshold in milliseconds, 200 by default, held for readers of getLogSlowerThan.
	 */
	protected long logSlowerThan = 200L;

	/**
	 * Builds the queue with the default capacity of 2000 and starts one task for each thread of
	 * the pool minimum, so workers run before any setter is called. The queue exists even if
	 * asynchronous mode is later turned off.
	 */
	public AbstractCacheForApp(String id) {
		this.id = id;
		cacheQueue = new LinkedBlockingQueue<KeyValueCache>(queueSize);

		// 根据该缓存服务器ID对应的线程池的初始线程数，逐步启动定时取出队列中数据，存入后台缓存的线程
		for (int i = 0; i < taskPool.getMinThreads(); i++) {
			AbstractInfiniteLoopTask asynCacheTask = this
					.newAsynchronizedCacheTask(this);
			asynCacheTask.setPool(taskPool);
			// Started with true, whereas the extra threads that putIntoQueue adds when the queue
			// overflows pass false.
			taskPool.newAndStartThread(asynCacheTask, true);
		}

		// Each instance registers its own observer, so a configuration change is merged into the
		// localProps of every instance.
		PropertyObserver ob = new CachePropertyObserver();
		ObservablePropertyHolder.addObserver(ob);

		if (log.isDebugEnabled()) {
			log.debug("There are " + taskPool.getSize() + " threads in taskPool! ");
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * 借助于缓存的key，从缓存中获取对应的value。 根据key的标识，在缓存中检索对应的value。
	 * 
	 * @param key
	 *            Object 用于检 索对应value的key
	 * @return 缺省返回null
	 */
	public Object getObject(Object key) {
		// 从flymark的key构造CacheKey
		ICacheKey cacheKey = extractCacheKey(key);
		// The first non-null hit returns at once, so a stored null looks like a miss, and a hit in
		// a front map is never counted.
		Object value = null;

		/***
		 * 如果配置了缓存，则优先从缓存获取
		 * 
		 */
		if (threadCacheEnabled) {
			value = getValueFromThreadLocalCache(cacheKey);
			if (value != null) {
				log.debug("getValueFromThreadLocalCache : {}", value);
				return value;
			}
		}

		if (localCacheEnabled && localCache != null) {
			log.debug("localCache size:{}", localCache.size());
			value = localCache.get(cacheKey);
			if (value != null) {
				log.debug("get value from localCache : {}", value);
				return value;
			}
		}

		try {
			// A dead backend for this key yields null, and so does any exception, which is also
			// logged; neither path counts a hit.
			if (!getCache().isAlive(cacheObjDir, cacheKey.getKey()))
				return null;
			value = getCache().get(cacheObjDir, cacheKey.getKey());
		} catch (Exception e) {
			log.error("从缓存平台根据key[" + cacheObjDir + cacheKey.getKey() + "]取值时发生异常!{}", e);
			return null;
		}

		if (log.isDebugEnabled())
			log.debug("get key[" + cacheKey + "] value[" + value + "]...");

		// Counts every backend read that got this far, including reads that returned null.
		if (Boolean.parseBoolean(needCount)) {
			asynIncr(cacheKey);
		}

		// Front maps are refilled only with non-null values; when both are enabled, only the
		// thread map is filled.
		if (threadCacheEnabled && value != null) {
			putValueIntoThreadLocalCache(cacheKey, value);
		}

		if (!threadCacheEnabled && localCacheEnabled && value != null && localCache != null) {
			localCache.put(cacheKey, value);
		}

		return value;
	}

	/**
	 * Returns null until this thread has stored something, since putValueIntoThreadLocalCache
	 * creates the map lazily.
	 */
	private Object getValueFromThreadLocalCache(ICacheKey key) {
		Map<ICacheKey, Object> _localCache = threadLocalCache.get();
		if (_localCache == null) {
			return null;
		}
		return _localCache.get(key);
	}

	/**
	 * Creates a plain HashMap for the thread on its first store. The map has no size bound;
	 * removeObject takes entries out, and so can code holding getThreadLocalCache.
	 */
	private void putValueIntoThreadLocalCache(ICacheKey key, Object value) {
		Map<ICacheKey, Object> _localCache = threadLocalCache.get();
		if (_localCache == null) {
			_localCache = new HashMap<ICacheKey, Object>();
			threadLocalCache.set(_localCache);
		}
		_localCache.put(key, value);
	}

	/**
	 * 对指定的key，在缓存中进行加一计数。
	 * 
	 * @param key
	 */
	private void asynIncr(Object key) {
		// Each hit counts 1; the worker task sums these per key and per group id before sending
		// them.
		KeyValue kv = new KeyValue("incr", key, 1L);

		ICache cache = null;
		try {
			cache = this.getCache();
		} catch (IOException e) {
			log.error("get redis cache client fail,{}", e);
		}
		// 未使用异步缓存时没有队列，直接在缓存中计数
		if (this.getCacheQueue() == null) {
			// Casts the key to ICacheKey, as getObject passes it; the group id, when present, is
			// counted alongside the key.
			ICacheKey cacheKey = (ICacheKey) key;
			try {
				cache.incr(Utils.contractDir(cacheObjDir, cacheCountSubDir), cacheKey.getKey(), 1L);
				if (cacheKey.getKeyGroupId() != null)
					cache.incr(Utils.contractDir(cacheObjDir, cacheCountSubDir), cacheKey.getKeyGroupId(), 1L);
			} catch (Exception e) {
				log.error("对缓存平台进行计数时发生异常{}", e);
			}
			return;
		}
		// With a queue, the count goes to a worker, which adds it to that worker's pending totals
		// instead of sending it at once.
		KeyValueCache kvc = new KeyValueCache();
		kvc.setIcache(cache);
		kvc.setKeyValue(kv);
		putIntoQueue(kvc);
	}

	/**
	 * 保存指定的key及对应的value到缓存中。 根据key的标识，将指定的key-value对放置到缓存中
	 * 
	 * @param key
	 *            Object 用于指定向缓存中存放的value的key
	 * @param value
	 *            Object 放置到缓存中的value
	 **/
	public void putObject(Object key, Object value) {
		// Neither branch touches the thread or LRU maps, so a value already held there stays until
		// removeObject.
		ICacheKey cacheKey = extractCacheKey(key);

		// Re-parsed on every call; when true the write is only queued, and this returns before the
		// backend sees it, so an immediate getObject may still miss.
		if (Boolean.parseBoolean(asynchronizedCache)) {
			KeyValue keyValue = new KeyValue("put", cacheKey, value);
			ICache cache = null;
			try {
				cache = this.getCache();
			} catch (IOException e) {
				log.error("get cache exception !!", e);
			}
			KeyValueCache kvc = new KeyValueCache();
			kvc.setIcache(cache);
			kvc.setKeyValue(keyValue);
			putIntoQueue(kvc);
		} else {
			this.putIntoCache(cacheKey, value);
		}

	}

	/**
	 * @Title: putIntoCache
	 * @Description: 获得缓存服务器的连接，并根据放入的key和value来放置缓存。
	 * @param key
	 *            被放入的缓存的key
	 * @param value
	 *            被放入的缓存的value
	 **/
	protected void putIntoCache(Object key, Object value) {
		ICache cache = null;
		try {
			cache = this.getCache();
		} catch (IOException e) {
			// When no client can be obtained, the write ends here with only a log entry.
			log.error("将数据放入缓存时出错，{}", e);
			return;
		}
		this.putIntoCache(cache, key, value);
	}

	/**
	 * @Title: putIntoCache
	 * @Description: 根据放入的key和value来放置缓存。
	 * @param key
	 *            被放入的缓存的key
	 * @param value
	 *            被放入的缓存的value
	 **/
	protected void putIntoCache(ICache cache, Object key, Object value) {
		// 将key转为ICacheKey
		ICacheKey cacheKey = (ICacheKey) key;

		if (log.isDebugEnabled())
			log.debug("put key[" + cacheKey + "] to cache...");
		try {
			// Stores with -1 and maxSizePerObj as the last two arguments. A dead server skips the
			// store with a warning, but putOtherIntoCache still runs; an exception skips both.
			if (cache.isAlive(this.cacheObjDir, cacheKey.getKey()))
				cache.put(this.cacheObjDir, cacheKey.getKey(), value, -1,
						maxSizePerObj);
			else
				log.warn("Cache Server is not alive when put data!!!");
		} catch (Exception e) {
			log.error("将数据放入缓存时出错，{}", e);
			return;
		}

		putOtherIntoCache(cacheKey, cache);
	}

	/**
	 * Hook run after each put attempt that did not throw, with the same client, for writing
	 * related entries.
	 */
	protected abstract void putOtherIntoCache(ICacheKey cacheKey, ICache cache);

	/**
	 * @Title: putIntoQueue
	 * @Description: 将指定的kvc放置到异步缓存的队列中，并判断是否启动新的处理线程。
	 * @param kvc
	 *            被放入队列的KeyValueCache
	 */
	protected void putIntoQueue(KeyValueCache kvc) {
		if (kvc == null) {
			return;
		}

		// offer never blocks the caller.
		boolean succuess = this.getCacheQueue().offer(kvc);
		// 异步放入队列添加线程用的是非阻塞的方式往队列放数据，当队列已满时会返回false
		if (!succuess) {
			// The rejected item is dropped, not retried; the only reaction is one extra worker for
			// each rejected item.
			log.warn("无法将数据放入异步缓存队列，队列可能已满!  kv.getCmd()={}", kvc.getKeyValue().getCmd());
			// 队列已满，扩大线程数
			AsynchronizedCacheTask asynCacheTask = new AsynchronizedCacheTask(this);
			asynCacheTask.setPool(taskPool);
			this.taskPool.newAndStartThread(asynCacheTask, false);

			if (log.isDebugEnabled())
				log.debug("!There are " + taskPool.getSize()
						+ " threads in taskPool! ");
		}
	}

	/**
	 * @Title: extractCacheKey
	 * @Description: 根据提供的flymark key构造在缓存服务器中使用的CacheKey。
	 * @param flymarkKey
	 * @return
	 */
	protected abstract ICacheKey extractCacheKey(Object flymarkKey);

	/**
	 * 清除指定的key及对应的value在缓存中的存储。
	 * 
	 * @param key
	 *            Object 被清除的value的key
	 **/
	public Object removeObject(Object key) {
		// Removes the key from the LRU map and from the calling thread's map only; other threads'
		// maps keep their copies.
		ICacheKey cacheKey = this.extractCacheKey(key);
		Object obj = null;
		// 进程级和线程级缓存中的值也一并清除
		if (localCache != null)
			localCache.remove(cacheKey);
		if (threadLocalCache.get() != null)
			threadLocalCache.get().remove(cacheKey);

		try {
			// Returns the value the backend reports as removed, or null if the removal throws.
			obj = this.getCache().remove(this.cacheObjDir, cacheKey.getKey());
		} catch (Exception e) {
			log.error("删除缓存数据时出错：", e);
		}

		return obj;
	}

	/**
	 * 指定属性配置文件路径，同时在内存中缓存相关配置
	 * 
	 * @param configLocation
	 * @throws IOException
	 */
	public void setConfigLocation(String configLocation) throws IOException {
		// Order matters: the file is loaded, uniconfig overrides it, and only then does
		// handleProperties see the merged result. This must happen before the first getCache,
		// which builds the client from localProps.
		this.configLocation = configLocation;
		localProps = Utils.getProperties(getClass(), configLocation);
		// 用uniconfig中的配置覆盖本地配置
		Utils.overrideFromUniConfig(localProps);
		this.handleProperties(localProps);
	}

	/**
	 * 当有上层cache service解析好的属性过来时，可以在这里做额外处理。
	 */
	protected void handleProperties(Properties props) {

	}

	public String getConfigLocation() {
		return configLocation;
	}

	/**
	 * The client is built once and reused; when it reports a current delegate, that delegate is
	 * returned, so callers may get a different object than the field holds.
	 */
	public ICache getCache() throws IOException {
		if (cache == null)
			cache = CacheFactory.getInstance().getCache(localProps);
		if (cache != null && cache.getCurrentCache() != null)
			return cache.getCurrentCache();
		return cache;
	}

	public void setCacheObjDir(String cacheObjDir) {
		this.cacheObjDir = Utils.checkAndRebuildTopDir(cacheObjDir);
	}

	/**
	 * Returns an empty string instead of null when no directory is set.
	 */
	public String getCacheObjDir() {
		if (this.cacheObjDir == null)
			return "";
		return this.cacheObjDir;
	}

	public void setAsynchronizedCache(String asynchronizedCache) {
		this.asynchronizedCache = asynchronizedCache;
		// Any value that parses to false drops the queue and stops all pool threads; setting it
		// back to true recreates neither.
		if (!Boolean.parseBoolean(asynchronizedCache)) {
			this.cacheQueue = null;
			this.taskPool.stopAllThreads();
		}
	}

	public String isAsynchronizedCache() {
		return asynchronizedCache;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
		// 队列已按原大小建好，换成新大小的队列并移入原有任务
		if (this.cacheQueue != null) {
			BlockingQueue<KeyValueCache> oldQueue = this.cacheQueue;
			this.cacheQueue = new LinkedBlockingQueue<KeyValueCache>(queueSize);
			// Workers re-read getCacheQueue on every pass, so they take from the new queue on
			// their next poll.
			oldQueue.drainTo(this.cacheQueue);
		}
	}

	public int getQueueSize() {
		return queueSize;
	}

	protected BlockingQueue<KeyValueCache> getCacheQueue() {
		return cacheQueue;
	}

	public String getNeedCount() {
		return needCount;
	}

	public void setNeedCount(String needCount) {
		this.needCount = needCount;
	}

	public int getMaxSizePerObj() {
		return maxSizePerObj;
	}

	public void setMaxSizePerObj(int maxSizePerObj) {
		this.maxSizePerObj = maxSizePerObj;
	}

	public void setMaxAsynThreads(String maxAsynThreads) {
		this.maxAsynThreads = maxAsynThreads;
		try {
			// Text that is not a number leaves the pool maximum unchanged and is only logged.
			taskPool.setMaxThreads(Integer.parseInt(maxAsynThreads));
		} catch (Exception e) {
			log.error("传入的maxAsynThreads属性不正确。将使用默认值！", e);
		}
	}

	public void setMinAsynThreads(String minAsynThreads) {
		this.minAsynThreads = minAsynThreads;
		try {
			// Raising the minimum starts one task per missing thread; going from 2 to 5 starts
			// three. Lowering it only records the new minimum and stops nothing here.
			if (taskPool.getMinThreads() < Integer.parseInt(minAsynThreads)) {
				for (int i = taskPool.getMinThreads(); i < Integer
						.parseInt(minAsynThreads); i++) {
					AbstractInfiniteLoopTask asynCacheTask = this
							.newAsynchronizedCacheTask(this);
					asynCacheTask.setPool(taskPool);
					taskPool.newAndStartThread(asynCacheTask, true);
				}
			}

			taskPool.setMinThreads(Integer.parseInt(minAsynThreads));
		} catch (Exception e) {
			log.error("传入的maxAsynThreads属性不正确。将使用默认值！", e);
		}
	}

	/**
	 * Called from this class's constructor, so implementations run before subclass fields are
	 * initialized and must not depend on them.
	 */
	protected abstract AbstractInfiniteLoopTask newAsynchronizedCacheTask(
			AbstractCacheForApp cacheForApp);

	public String getMinAsynThreads() {
		return minAsynThreads;
	}

	public void setCacheCountSubDir(String cacheCountSubDir) {
		this.cacheCountSubDir = Utils.checkAndRebuildSubDir(cacheCountSubDir);
	}

	public String getCacheCountSubDir() {
		return cacheCountSubDir;
	}

	public String getStaticClassAttrOfKeySuffix() {
		return staticClassAttrOfKeySuffix;
	}

	public void setStaticClassAttrOfKeySuffix(String staticClassAttrOfKeySuffix) {
		this.staticClassAttrOfKeySuffix = staticClassAttrOfKeySuffix;
	}

	/**
	 * @ClassName: AsynchronizedCacheTask
	 * @Description: 用于异步向缓存放入查询数据的线程任务类。该类从缓存队列中获取KeyValue，并启动将数据存入缓存任务。
	 */

	protected class AsynchronizedCacheTask extends AbstractInfiniteLoopTask {
		/**
		 * Refreshed from cacheForApp on each execute, so a queue swapped by setQueueSize is picked
		 * up.
		 */
		private BlockingQueue<KeyValueCache> cacheQueue;
		private AbstractCacheForApp cacheForApp;
		/**
		 * Pending hit totals of this worker, keyed by cache key or group id. Each worker owns its
		 * map, so no locking is used, and the same key can be pending in several workers at once.
		 */
		private Map<String, Long> localKeyCount = new HashMap<String, Long>();
		private AtomicLong lastTime = new AtomicLong(0L);

		public AsynchronizedCacheTask(AbstractCacheForApp cacheForApp) {
			this.cacheForApp = cacheForApp;
		}

		/**
		 * Sends each pending total to the count directory and forgets it. Totals whose server is
		 * not alive stay for the next flush, and an exception ends the loop with the remaining
		 * totals still pending.
		 */
		private void putAllKeyCountToCacheServer() {
			if (localKeyCount.size() == 0)
				return;
			try {
				// Iterates over a copy of the key set because entries are removed inside the loop.
				for (String key : new ArrayList<String>(localKeyCount.keySet())) {
					if (this.cacheForApp.getCache().isAlive(
							Utils.contractDir(cacheObjDir, cacheCountSubDir),
							key)) {
						this.cacheForApp.getCache().incr(
								Utils.contractDir(cacheObjDir,
										cacheCountSubDir), key,
								localKeyCount.get(key));
						localKeyCount.remove(key);
					} else
						log.warn("Cache Server is not alive!!!");
				}
			} catch (Exception e) {
				log.error("对缓存平台进行计数时发生异常{}", e);
			}
		}

		@Override
		public boolean execute() {
			this.cacheQueue = this.cacheForApp.getCacheQueue();
			if (this.cacheQueue == null) {
				log.error("in AsynchronizedCacheTask: cacheQueue is null!!!");
				return false;
			}

			if (System.currentTimeMillis() - lastTime.longValue() > 2000L)
				lastTime.getAndSet(System.currentTimeMillis());

			try {
				// Waits up to 2 seconds. Pending totals are flushed only after such an empty wait,
				// so totals below the threshold reach the backend only once the queue has been
				// idle that long.
				KeyValueCache keyValueCache = cacheQueue.poll(2000L,
						TimeUnit.MILLISECONDS);
				if (keyValueCache == null) {
					putAllKeyCountToCacheServer();
					return false;
				}

				if (log.isDebugEnabled())
					log.debug("get KeyValue from queue, cmd="
							+ keyValueCache.getKeyValue().getCmd());

				// Commands other than "put" and "incr" are taken off the queue and ignored.
				if ("put".equals(keyValueCache.getKeyValue().getCmd())) {
					this.cacheForApp.putIntoCache(keyValueCache.getIcache(),
							keyValueCache.getKeyValue().getKey(), keyValueCache
									.getKeyValue().getValue());
				} else if ("incr".equals(keyValueCache.getKeyValue().getCmd())) {
					try {
						ICacheKey cacheKey = (ICacheKey) keyValueCache
								.getKeyValue().getKey();
						// Adds the item's value (1 from asynIncr) to the key's pending total, and
						// the same amount to its group id when present.
						Long keyCount = localKeyCount.get(cacheKey.getKey());
						if (keyCount != null)
							keyCount += (Long) keyValueCache.getKeyValue()
									.getValue();
						else
							keyCount = (Long) keyValueCache.getKeyValue()
									.getValue();
						localKeyCount.put(cacheKey.getKey(), keyCount);

						if (cacheKey.getKeyGroupId() != null) {
							Long groupIdCount = localKeyCount.get(cacheKey
									.getKeyGroupId());
							if (groupIdCount != null) {
								groupIdCount += (Long) keyValueCache
										.getKeyValue().getValue();
							} else {
								groupIdCount = (Long) keyValueCache
										.getKeyValue().getValue();
							}
							localKeyCount.put(cacheKey.getKeyGroupId(),
									groupIdCount);
						}

						// Only the key's own total triggers a send. The 200th pending hit of a key
						// sends 200 for the key and the group's whole pending total, which may
						// include hits of other keys in that group, then forgets both.
						if (keyCount >= 200L) {
							if (this.cacheForApp.getCache().isAlive(
									Utils.contractDir(cacheObjDir,
											cacheCountSubDir), cacheKey.getKey())) {
								this.cacheForApp.getCache().incr(
										Utils.contractDir(cacheObjDir,
												cacheCountSubDir),
										cacheKey.getKey(), keyCount);

								if (cacheKey.getKeyGroupId() != null) {
									this.cacheForApp.getCache().incr(
											Utils.contractDir(cacheObjDir,
													cacheCountSubDir),
											cacheKey.getKeyGroupId(),
											localKeyCount.get(cacheKey.getKeyGroupId()));
									localKeyCount.remove(cacheKey
											.getKeyGroupId());
								}

								localKeyCount.remove(cacheKey.getKey());
							} else
								log.warn("Cache Server is not alive!!!");
						}
					} catch (Exception e) {
						log.error("对缓存平台进行计数时发生异常{}", e);
					}
				}
			} catch (InterruptedException e) {
				// An interrupted wait is logged, and the pass still returns true.
				log.warn("从异步缓存队列取数据时发生InterruptedException");
			}
			return true;
		}
	}

	/**
	 * @ClassName: CachePropertyObserver
	 * @Description: 配置变化时，用新配置覆盖本地配置并重新处理
	 * 
	 */
	protected class CachePropertyObserver implements PropertyObserver {

		@Override
		public void handleProperty(Properties props) {
			// Hands the change and localProps to Utils.overrideFromUniConfig, then reprocesses
			// localProps as a whole, so handleProperties sees the full configuration, not just the
			// change.
			Utils.overrideFromUniConfig(props, localProps);
			handleProperties(localProps);
		}

	}

	protected boolean existsKeySuffix() {
		return this.staticClassAttrOfKeySuffix != null;
	}

	/***
	 * 获取类的静态变量或静态方法的值
	 * 
	 * @return 如果没有配置，则返回null
	 * @throws IllegalArgumentException 配置的类不存在时
	 */
	protected String getKeySuffixFromStaticClassAttr() {
		if (this.staticClassAttrOfKeySuffix != null) {
			try {
				return this
						.getKeySuffixFromStaticClassAttr(this.staticClassAttrOfKeySuffix);
			} catch (ClassNotFoundException e) {
				// Turns a missing class into an unchecked IllegalArgumentException; null is
				// returned when nothing is configured.
				throw new IllegalArgumentException(
						this.staticClassAttrOfKeySuffix + " is invalid!!!");
			}
		}
		return null;
	}

	protected String getKeySuffixFromStaticClassAttr(
			String staticClassAttrOfKeySuffix) throws ClassNotFoundException {
		// Splits at the last dot, so "pkg.Holder.suffix" gives class "pkg.Holder" and member
		// "suffix"; a value without any dot is rejected.
		int lastIndex = staticClassAttrOfKeySuffix.lastIndexOf('.');
		if (lastIndex < 0)
			throw new IllegalArgumentException(staticClassAttrOfKeySuffix
					+ " is invalid static Class Attr!!");
		String staticClass = staticClassAttrOfKeySuffix.substring(0, lastIndex);
		String attrName = staticClassAttrOfKeySuffix.substring(lastIndex + 1);
		return getKeySuffixFromStaticClassAttr(staticClass, attrName);
	}

	/**
	 * The map holder is static, so it is shared by every instance of every subclass, each thread
	 * seeing only its own map.
	 */
	public static ThreadLocal<Map<ICacheKey, Object>> getThreadLocalCache() {
		return threadLocalCache;
	}

	protected String getKeySuffixFromStaticClassAttr(String staticClass,
			String attrName) throws ClassNotFoundException {
		// A field of that name is preferred; if none exists, a no-argument method of that name is
		// invoked. Both paths pass null as the target, so only static members work.
		Class<?> clz = Class.forName(staticClass);
		Field field = ReflectionUtils.findField(clz, attrName);
		Object keySuffix;
		if (field != null) {
			ReflectionUtils.makeAccessible(field);
			// 静态变量可以是ThreadLocal，也可以是普通值
			Object fieldValue = ReflectionUtils.getField(field, null);
			// A ThreadLocal field yields the current thread's value, so the suffix can differ per
			// thread; a null result becomes the text "null".
			keySuffix = fieldValue instanceof ThreadLocal ? ((ThreadLocal<?>) fieldValue).get() : fieldValue;
			if (keySuffix == null) {
				log.warn("The value of {}.{} is null!!!", staticClass, attrName);
				keySuffix = "null";
			}
			return keySuffix.toString();
		} else {
			Method method = ReflectionUtils.findMethod(clz, attrName);
			ReflectionUtils.makeAccessible(method);
			keySuffix = ReflectionUtils.invokeMethod(method, null);
			if (keySuffix == null) {
				log.warn("The value of {}.{} is null!!!", staticClass, attrName);
				keySuffix = "null";
			}
			return keySuffix.toString();
		}
	}

	public boolean isThreadCacheEnabled() {
		return threadCacheEnabled;
	}

	public void setThreadCacheEnabled(boolean threadCacheEnabled) {
		this.threadCacheEnabled = threadCacheEnabled;
	}

	public boolean isLocalCacheEnabled() {
		return localCacheEnabled;
	}

	public void setLocalCacheEnabled(boolean localCacheEnabled) {
		this.localCacheEnabled = localCacheEnabled;
	}

	public int getMaxLocalCacheSize() {
		return maxLocalCacheSize;
	}

	/**
	 * A different size clears and replaces the LRU map, so all its entries are lost; the same size
	 * keeps the map as it is.
	 */
	public void setMaxLocalCacheSize(int maxLocalCacheSize) {
		if (this.localCache != null) {
			if (this.maxLocalCacheSize != maxLocalCacheSize) {
				log.debug("new maxLocalCacheSize:{}", maxLocalCacheSize);
				this.maxLocalCacheSize = maxLocalCacheSize;
				this.localCache.clear();
				this.localCache = new LRUCache(maxLocalCacheSize);
			}
		} else {
			this.localCache = new LRUCache(maxLocalCacheSize);
		}
	}

	public long getLogSlowerThan() {
		return logSlowerThan;
	}

	public void setLogSlowerThan(long logSlowerThan) {
		this.logSlowerThan = logSlowerThan;
	}

}
