/*
 * Base class for cache clients. It turns objects into storable values, builds keys that carry a
 * directory prefix, and leaves the actual reads and writes to the subclass methods setValue and
 * getValue. Each constructor first loads the properties, then calls beforeInit and then init.
 * beforeInit sets the serializer flag and registers a global property listener. When a key ending
 * in CACHE_DB_SWITCH changes, that listener calls destroy and init again under the instance lock.
 * put serializes through toStoreValue and get reverses it. listKeys keeps key lists in the cache
 * itself. Passes of CacheConnStatusMgrThread write into serverStatus, and isAlive reads from it.
 */
package com.al.crm.nosql.cache.impl;

import com.al.common.context.IPropertyListener;
import com.al.common.context.PropertyEvent;
import com.al.common.context.PropertyHolder;
import com.al.common.kyro.KyroSerializer;
import com.al.crm.nosql.cache.CacheException;
import com.al.crm.nosql.cache.CacheObject;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.NoSqlCacheMDA;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCache {

	private static Logger log = LoggerFactory.getLogger(AbstractCache.class);

	/** 列举key的前缀信息 */
	private static final String KEY_FOR_LIST_KEY_PREFIX = "LIST_KEY";

	private Properties properties = null;

	/** 缓存服务当前状态 */
	protected Map<String, Boolean> serverStatus = new ConcurrentHashMap<String, Boolean>();

	/** 缓存连接状态管理器线程 */
	protected CacheConnStatusMgrThread connStatusMgrThread = null;

	protected String serializerType = "json";

	private final String KRYO = "kryo";

	/**
	 * Set only in beforeInit. When true, values are written as Kryo bytes and reads use a UTF-8
	 * byte[] key instead of a String key.
	 */
	private boolean isKryoserialize = false; // 是否需要使用Kryo序列化

	/**
	 * Compared by equals() in getCacheServerUrl. When cacheSwitch equals it, the master address is
	 * used; any other value selects the standby address.
	 */
	private final String master = new String("master"); // 这里采用逻辑地址派发的方法

	/**
	 * Replaced by the property listener when CACHE_DB_SWITCH changes, between a destroy() and an
	 * init() call.
	 */
	protected String cacheSwitch = NoSqlCacheMDA.CACHE_DB_SWITCH; // 此标示表示HA的主从方式 工作在不同的地址

	protected String masterUrl = null;

	protected String standbyUrl = null;
	
	/**
	 * Escaped because String.split takes a regular expression, in which a bare "|" would match the
	 * empty string.
	 */
	protected String urlSegmentation = "\\|";
	
	public AbstractCache() throws IOException {
		this(ICache.DEFAULT_PROPERTIES_FILE_NAME);
	}

	/**
	 * A null propFile falls back to the default properties file.
	 */
	public AbstractCache(String propFile) throws IOException {
		if (propFile != null) {
			properties = Utils.getProperties(this.getClass(), propFile);
		} else {
			properties = Utils.getProperties(this.getClass(),
					ICache.DEFAULT_PROPERTIES_FILE_NAME);
		}

		// beforeInit runs first so that serializerType and the Kryo flag are already set when init
		// runs.
		beforeInit();
		init(properties);

	}

	/**
	 * 只能接受已经加载到内存的配置
	 * 
	 * @param props
	 */
	public AbstractCache(Properties props) {
		// The field must be assigned before beforeInit, because beforeInit reads it. A null props
		// makes containsKey throw.
		properties = props;
		beforeInit();
		init(props);

	}

	public ICache getCurrentCache() {
		return null;
	}

	protected void beforeInit() {

		// If the key is absent, the default "json" is kept.
		if (properties.containsKey("serializer.type")) {
			serializerType = properties.getProperty("serializer.type");
		}

		// 如果指定使用kyro的序列化，将标识符置成true
		isKryoserialize = KRYO.equals(serializerType);

		// 此处增加订阅全局配置的功能
		PropertyHolder.addListener(new IPropertyListener() {
			private Logger logger = LoggerFactory
					.getLogger(AbstractCache.class);

			public void changed(PropertyEvent event) {
				// Property events for any other key are ignored.
				if (!event.getKey().endsWith("CACHE_DB_SWITCH"))
					return;
				// Locking on the outer instance makes concurrent switch events run their
				// destroy/init pairs one at a time.
				synchronized (AbstractCache.this) {

					String newVal = event.getValue();
					logger.debug("监控到[CACHE_DB_SWITCH]发生变化:{}", newVal);
					// The client is rebuilt only when the value really changes. destroy() runs
					// before the new value is assigned, so the old connections are torn down
					// first. The following init() then resolves addresses through
					// getCacheServerUrl with the new switch.
					if (!cacheSwitch.equals(newVal)) {
						logger.debug("当前[cacheSwitch]值从{}切换到{}:", cacheSwitch, newVal);
						// 此时要进行销毁工作
						destroy();
						cacheSwitch = newVal;
						init(properties);
					}

				}
			}
		});

	}
	
	
	/**
	 * 设置自己需要的缓存地址---- 默认缓存地址格式是 203.0.113.1:6379|203.0.113.2:6379
	 * @param key
	 * @return
	 */
	protected String getCacheServerUrl(String key) {
		// Role lookup example: with use.cache.role=r and key k, the property "r.k" wins over "k"
		// when both exist. The key must resolve to some property, because the split below needs a
		// non-null url.
		String url = null;
		String useCacheRole = properties.getProperty("use.cache.role");
		if (useCacheRole != null) {
			String role_url = properties.getProperty(useCacheRole + "." + key);
			if (role_url != null) {
				url = role_url;
			}
		}
		if (url == null) {
			url = properties.getProperty(key);
		}

		// Example: "a:6379|b:6379" gives masterUrl "a:6379" and standbyUrl "b:6379". With a single
		// address, standbyUrl keeps its previous value, which starts as null.
		String[] urls = url.split(urlSegmentation);
		masterUrl = urls[0];
		if (urls.length > 1) {
			standbyUrl = urls[1];
		}

		if (cacheSwitch.equals(master)) {
			url = masterUrl;
		} else {
			url = standbyUrl;
		}
		return url;
	}
	
	
	

	/**
	 * Called from the constructors and again from the property listener after destroy(), so it may
	 * run more than once on one instance.
	 */
	protected abstract void init(Properties properties);

	/**
	 * 销毁缓存连接，主备切换时调用
	 */
	protected abstract void destroy();

	/**
	 * 将对象放入缓存，注意放入缓存的对象为可序列化的
	 * 
	 * @param dir
	 *            目录
	 * @param key
	 * @param object
	 *            要放入缓存的大对象,可序列化
	 * @param expireTime
	 *            本次缓存的过期时间,单位秒
	 * @param maxSizePerObj
	 *            保存该缓存大小不超过maxSizePerObj,该参数单位为MB
	 * 
	 */
	public void put(String dir, String key, Object object, int expireTime,
			int maxSizePerObj) {

		/* 缓存内容序列化起始时间 */
		long beginSerialize = System.currentTimeMillis();

		// A null object is silently ignored and nothing is stored.
		if (object == null)
			return;

		// A null result means the serialized size went over maxSizePerObj, so the write is
		// skipped.
		Object value = toStoreValue(object, maxSizePerObj);

		/* 缓存内容序列化结束时间 */
		long endSerialize = System.currentTimeMillis();

		if (value == null) {
			return;
		}

		long beginTime = System.currentTimeMillis();
		String wpkey = genCacheKey(dir, key);
		try {
			setValue(wpkey, value, expireTime);

		} finally {
			// Because this runs in finally, a write taking 200 ms or more is logged even when
			// setValue throws. Serialization time is reported separately.
			long costTime = System.currentTimeMillis() - beginTime;
			// 如果大于200ms 打印日志描述
			if (costTime >= 200) {
				// 缓存保存对象序列化耗时
				long serializeCostTime = endSerialize - beginSerialize;
				log.warn(
						"存储缓存数据对象耗费{}毫秒，其中序列化耗费{}毫秒，超过{}ms,key=" + wpkey
								+ ",value =" + value, costTime,
						serializeCostTime, 200);
			}
		}

		// GC
		value = null;
	}

	/**
	 * 把object转换为可以存到缓存的值
	 * 
	 * @param object
	 * @param maxSizePerObj
	 * @return
	 */
	protected Object toStoreValue(Object object, int maxSizePerObj) {
		// && binds tighter than ||. So byte[] is always stored as it is, while basic types are
		// stored as they are only in JSON mode; in Kryo mode they are serialized like other
		// objects.
		Object value = null;
		// 转化缓存对象为JSON字符串，基本类型和二进制数据直接放入
		if (!isKryoserialize && Utils.isBasicType(object.getClass())
				|| object instanceof byte[]) {
			value = object;
		} else {

			try {
				value = buildCacheObject(object);

				// 如果设置了最大长度限制，则进行验证
				int length = value instanceof byte[] ? ((byte[]) value).length : ((String) value).getBytes().length;
				if (maxSizePerObj > 0
						&& length > (maxSizePerObj * 1024 * 1024)) {
					log.warn(
							"The length {} of obj_to_cache > {} M, can not store value!",
							length, maxSizePerObj);
					return null;
				}
			} catch (IOException e) {
				// Serialization failures surface as the unchecked CacheException.
				throw new CacheException(e);
			}
		}

		return value;
	}

	/**
	 * 当使用JSON序列化时，生成存储对象，该方法供子类覆盖使用
	 * 
	 * @param object
	 * @return
	 * @throws IOException
	 */
	protected Object buildCacheObject(Object object) throws IOException {
		// Kryo mode returns raw bytes. JSON mode wraps the object in a CacheObject and records a
		// class name: the object's own class, the first element's class for a non-empty
		// collection, or "null" for an empty collection.
		if (isKryoserialize)
			return KyroSerializer.getByteFromObject(object);
		else {
			// 保存缓存的JSON对象
			CacheObject co = new CacheObject();
			co.setObj(object);

			if (object instanceof Collection) {
				Collection col = (Collection) object;
				if (col.size() > 0) {
					co.setClz(col.iterator().next().getClass().getName());
				} else {
					// 保存的集合为空时，值设置为null
					co.setClz("null");
				}
			} else {
				co.setClz(object.getClass().getName());
			}

			return Utils.getJsonConverter().toJson(co);
		}

	}

	/**
	 * 将对象放入缓存，注意放入缓存的对象为可序列化的
	 * 
	 * @param key
	 * @param object
	 *            要放入缓存的大对象,可序列化
	 * @param expireTime
	 *            本次缓存的过期时间,单位秒
	 * @param maxSizePerObj
	 *            保存该缓存大小不超过maxSizePerObj,该参数单位为MB
	 */
	public void put(String key, Object object, int expireTime, int maxSizePerObj) {

		// A null dir makes the key the bare key. The -1 passed down by the shorter overloads
		// disables the size check.
		put(null, key, object, expireTime, maxSizePerObj);
	}

	/**
	 * 不限制存到缓存的对象大小，上限由具体缓存实现决定
	 * 
	 * @param dir
	 * @param key
	 * @param object
	 * @param expireTime
	 */
	public void put(String dir, String key, Object object, int expireTime) {

		put(dir, key, object, expireTime, -1);
	}

	/**
	 * 不限制存到缓存的对象大小，上限由具体缓存实现决定
	 * 
	 * @param key
	 * @param object
	 * @param expireTime
	 */
	public void put(String key, Object object, int expireTime) {
		put(key, object, expireTime, -1);
	}

	/**
	 * 永不过期，不限制存到缓存的对象大小，上限由具体缓存实现决定
	 * 
	 * @param key
	 * @param object
	 */
	public void put(String key, Object object) {

		put(key, object, -1, -1);
	}

	public void put(String dir, String key, Object object) {

		put(dir, key, object, -1, -1);
	}

	/**
	 * 依据key得到缓存对象,据支持泛型类型对象
	 * 
	 * @param key
	 * @return Object
	 */
	public <T> T get(String dir, String key, Class<T> clazz) {

		// Kryo mode reads with UTF-8 key bytes, just as get(dir, key) does, so the stored byte[]
		// comes back.
		String wpkey = genCacheKey(dir, key);
		// 使用kryo序列化时与get(dir, key)一样按二进制读取并反序列化
		Object value = isKryoserialize ? getValue(wpkey.getBytes(StandardCharsets.UTF_8)) : getValue(wpkey);

		if (value == null)
			return null;

		try {
			// Kryo bytes are decoded and then cast to clazz. Any other value must be a String and
			// is parsed into clazz; a non-String value fails the cast.
			if (isKryoserialize && value instanceof byte[])
				return clazz.cast(KyroSerializer.getObjectFromByte((byte[]) value));
			return Utils.getObjFromStr((String) value, clazz);
		} catch (IOException e1) {
			throw new CacheException(e1);
		}
	}

	public <T> T get(String key, Class<T> clazz) {

		return get(null, key, clazz);
	}

	/**
	 * 依据key得到缓存对象
	 * 
	 * @param key
	 * @return Object
	 */
	public Object get(String dir, String key) {
		String wpkey = genCacheKey(dir, key);
		Object value = null;

		// 获取缓存对象的开始时间
		long beginTime = System.currentTimeMillis();
		// The key form depends on the mode so that the subclass returns the value in the form it
		// was written.
		if (isKryoserialize) {
			value = getValue(wpkey.getBytes(StandardCharsets.UTF_8));
		} else {
			value = getValue(wpkey);
		}
		// 计算获取缓存数据时间
		long costTime = System.currentTimeMillis() - beginTime;
		// Measures only the fetch; deserialization is timed separately below with a 100 ms
		// threshold.
		if (costTime >= 200) {
			log.warn("获取缓存数据耗费{}毫秒(不含反序列耗时)，超过{}ms,key=" + wpkey, costTime, 200);
			log.warn("get key[" + wpkey + "] value[" + value + "]...");
		}

		if (value == null)
			return null;

		if (log.isDebugEnabled()) {
			log.debug("get key[" + key + "]  value[" + value + "]...");
		}
		beginTime = System.currentTimeMillis();
		try {
			// Kryo bytes are decoded. A String that looks like JSON is parsed back through the
			// CacheObject wrapper. Anything else, such as a raw basic value, is returned as it is.
			if (isKryoserialize && value instanceof byte[]) {
				return KyroSerializer.getObjectFromByte((byte[]) value);
			} else if (value instanceof String
					&& Utils.isPossibleJSON((String) value))
				return Utils.getObjFromJson((String) value);
			else {
				return value;
			}
		} catch (IOException e) {
			throw new CacheException(e);
		} catch (ClassNotFoundException e) {
			throw new CacheException(e);
		} finally {
			// 计算反序列耗时
			costTime = System.currentTimeMillis() - beginTime;
			// Logged in finally, so slow deserialization is reported even when decoding throws.
			if (costTime >= 100) {
				log.warn("缓存数据反序列化对象耗费{}毫秒，超过{}ms,key=" + wpkey + ",value ="
						+ value, costTime, 100);
			}
		}
	}

	public Object get(String key) {

		return get(null, key);
	}

	/**
	 * 依据key得到缓存对象，将对象返回为byte[]，二进制数据
	 */
	public byte[] get(byte[] key) {

		// getValue must return a byte[] or null for a byte[] key; anything else makes this cast
		// throw ClassCastException.
		return (byte[]) getValue(key);
	}

	/**
	 * 依据key得到缓存对象
	 * 
	 * @param key
	 * @return Object
	 */
	public Object getRawData(String dir, String key) {

		// Returns the stored value without any deserialization.
		Object value = getValue(genCacheKey(dir, key));
		if (log.isDebugEnabled()) {
			log.debug("get key[" + key + "]  value[" + value + "]...");
		}

		return value;
	}

	public Object getRawData(String key) {

		return getRawData(null, key);
	}

	/**
	 * 取得配置文件的一组key/value
	 * 
	 * @return
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Examples: ("A","k") and ("A/","k") both give "A/k"; (null,"k") gives "k"; ("","k") gives
	 * "/k", since an empty dir does not end with "/".
	 */
	public static String genCacheKey(String dir, String key) {
		// 如果dir为null，dir就用""代替
		String _dir = dir;
		if (_dir == null) {
			_dir = "";
		} else if (!_dir.endsWith("/")) {
			_dir = _dir + "/";
		}
		return _dir + key;

	}

	/**
	 * 列举出来的key为指定目录下匹配关键字的key。 最终返回的key集合为裁剪了目录信息的key。
	 * 例如:目录信息为TEST，关键字为PASS,原始的key集合为TEST/key1,TEST/key2,TEST/SUB/key3
	 * 而最终返回的key集合为key1,key2(key3不返回,因为他在下级目录SUB下),如果第一级目录为空串，
	 * 则最终返回的key集合为TEST/key1,TEST/key2,TEST/SUB/key3。
	 * 
	 * @param dir
	 *            目录信息
	 * @param excludeSubDirs
	 *            需要剔除的子目录列表
	 * @param keyWord
	 *            匹配关键字
	 * @param refresh
	 *            是否要刷新
	 * @param offset
	 * @param limit
	 * @return
	 */
	public List<String> listKeys(String dir, List<String> excludeSubDirs,
			String keyWord,boolean refresh, int offset, int limit) {
		List<String> list = null;

		// 非空目录补齐结尾的"/"
		if ((dir != null) && (!dir.equals("")) && (!dir.endsWith("/"))) {
			dir = dir + "/";
		}

		// 使用dir和keyWord组装ListKey的key
		StringBuffer sbKeyForListKey = new StringBuffer();
		sbKeyForListKey.append(KEY_FOR_LIST_KEY_PREFIX);
		sbKeyForListKey.append("_");
		sbKeyForListKey.append(dir);
		sbKeyForListKey.append("_");
		sbKeyForListKey.append(keyWord);
		String keyForListKey = sbKeyForListKey.toString();

		// 从缓存中取出LoadKey对应List
		if (refresh) {
			// refresh skips the cached list. Only non-empty results are cached, for 1800 seconds,
			// so an empty result is fetched again on every call.
			list = reGetListKeys(dir, keyWord);
			if (list != null && list.size() > 0) {
				put(keyForListKey, list, 1800);
			}
		} else {
			list = (List<String>) get(keyForListKey);

			// 如果缓存中不存在，则重新按照请求参数获取相应的List
			if (list == null) {
				list = reGetListKeys(dir, keyWord);
				if (list != null && list.size() > 0) {
					put(keyForListKey, list, 1800);
				}
			}
		}

		// 剔除指定目录下的子目录
		list = clearKeyInSubDirs(dir, list, excludeSubDirs);
		List<String> _resList = Utils.getSubList(list, offset, limit);
		// The page is copied into a new LinkedList, so the caller gets a list of its own.
		List<String> resList = new LinkedList<String>();
		resList.addAll(_resList);
		return resList;
	}

	public List<String> listKeys(String dir, List<String> excludeSubDirs,
			String keyWord, int offset, int limit) {

		return listKeys(dir, excludeSubDirs, keyWord, false, offset,
				limit);
	}

	/**
	 * 判断是否是子目录
	 * 
	 * @param key
	 * @param excludeSubDirs
	 * @return
	 */
	protected boolean isKeyInSubDir(String key, List<String> excludeSubDirs) {
		// A trailing "/" is added before matching, so "SUB" matches "SUB/key3" but not
		// "SUBX/key3".
		if (excludeSubDirs == null) {
			return false;
		}
		for (String dir : excludeSubDirs) {
			if (key.startsWith(dir.endsWith("/") ? dir : dir + "/")) {
				return true;
			}
		}
		return false;
	}
	
	protected List<String> clearKeyInSubDirs(String dir, List<String> keys,
			List<String> excludeSubDirs) {
		List<String> keyList = new LinkedList<String>();
		// When there is nothing to exclude, keys come back unchanged, still carrying the dir
		// prefix. Otherwise each returned key has the prefix removed.
		if (keys == null || excludeSubDirs == null || excludeSubDirs.size() == 0) {
			return keys;
		}
		for (String key : keys) {
			// substring(dir.length()) expects every key to start with dir. Example: dir "TEST/"
			// turns "TEST/SUB/key3" into "SUB/key3", which is then dropped if "SUB" is excluded.
			String keyNoFirstDir = dir == null ? key : key.substring(dir.length());
			if (!isKeyInSubDir(keyNoFirstDir, excludeSubDirs)) {
				keyList.add(keyNoFirstDir);
			}
		}
		return keyList;
	}

	/**
	 * 检查缓存服务器是否正常
	 * 
	 * @return
	 */
	public boolean isAlive(String dir, String key) {
		// The port comes from the full dir/key. A server with no port, or one not yet checked,
		// counts as not alive.
		String serverPort = getServerPortByKey(genCacheKey(dir, key));
		if (serverPort == null) {
			return false;
		}
		Boolean isAlive = serverStatus.get(serverPort);
		if (isAlive != null) {
			return isAlive;
		}

		return false;
	}

	public boolean isAlive(String key) {
		return isAlive(null, key);
	}

	/**
	 * 向缓存服务器存储对象
	 * 
	 * @param key
	 * @param value
	 * @param expireTime
	 */
	protected abstract void setValue(String key, Object value,
			int expireTime);

	/**
	 * 获取缓存服务器中对象
	 * 
	 * @param key
	 * @return
	 */
	protected abstract Object getValue(Object key);

	/**
	 * 依据缓存目录、关键字重新从缓存服务器中获取所有相关的key对象
	 * 
	 * @param dir
	 * @param keyWord
	 * @return
	 */
	protected abstract List<String> reGetListKeys(String dir, String keyWord);

	/**
	 * 获取服务器列表
	 * 
	 * @return
	 */
	protected abstract String[] getServers();

	/**
	 * 获取缓存服务器端口
	 * 
	 * @param server
	 * @return
	 */
	protected abstract String getServerPort(String server);

	/**
	 * 获取缓存服务器端口
	 * 
	 * <pre>
	 *  注意: 这个方法的参数要和put时的key一致, 不应该加dir。
	 * 
	 * 
	 * </pre>
	 * 
	 * 
	 * @param key
	 * @return
	 */
	protected abstract String getServerPortByKey(String key);

	/**
	 * 缓存连接状态管理器线程
	 */
	protected abstract class CacheConnStatusMgrThread implements Runnable {

		private boolean stoped;

		private String[] servers;

		/**
		 * Time of the last status debug log; used to log at most once every 5 seconds across runs.
		 */
		private long currTime = System.currentTimeMillis();

		public CacheConnStatusMgrThread(AbstractCache cacheClient,
				String[] servers) {
			this.servers = servers;
		}

		public boolean isStoped() {
			return stoped;
		}

		public void setStoped(boolean stoped) {
			this.stoped = stoped;
		}

		/**
		 * Each call makes one pass over the configured servers and then calls handleBeforeQuit.
		 */
		public void run() {

			// 超过5秒时打印缓存状态
			if (System.currentTimeMillis() - currTime > (5 * 1000)) {
				log.debug("serverStatus:" + serverStatus);
				currTime = System.currentTimeMillis();
			}

			for (String server : servers) {
				// Keyed by getServerPort(server), the same kind of value isAlive looks up through
				// getServerPortByKey.
				serverStatus
						.put(getServerPort(server), isServerAlive(server));

			}

			handleBeforeQuit();
		}

		/**
		 * 判断缓存服务器连接状态
		 * 
		 * @param server
		 * @return
		 */
		protected abstract boolean isServerAlive(String server);

		protected abstract void handleBeforeQuit();

	}

}
