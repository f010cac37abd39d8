/*
 * Counts how often each MyBatis query statement runs and adds those counts to a cache, without
 * holding up the query itself. The interceptor puts each statement id into a queue bounded at 2000
 * entries and then lets the query run. Counting tasks in a thread pool drain that queue, tally ids
 * in a map owned by each task, and call incr on the cache under a directory taken from
 * configuration. setProperties must run before counting starts, because it loads configuration,
 * sets the pool limit and starts the minimum number of tasks. A property observer registered in
 * the constructor updates the directory and the thread limit when configuration changes.
 */
package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.Constants;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.util.Utils;
import com.al.crm.nosql.cache.util.thread.AbstractInfiniteLoopTask;
import com.al.crm.nosql.cache.util.thread.DefaultTaskPool;
import com.al.crm.nosql.cache.util.thread.IInfiniteLoopTaskPool;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 这个类是用于统计缓存中对应的select语句被请求的次数（请求一次数目加一）
 * 
 */
@Intercepts(@Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class,
        RowBounds.class, ResultHandler.class }))
public class QueryRequestCountPlugin implements Interceptor {
    private static Logger log = LoggerFactory.getLogger(QueryRequestCountPlugin.class);

    // Bounded so that intercept never blocks: when 2000 ids are already waiting, offer fails and
    // intercept starts another counting task instead of waiting.
    private BlockingQueue<String> queue = new LinkedBlockingQueue<String>(2000); // 存储selectId的队列
    // Created on the first getCache call from configLocation, so configLocation has to be set in
    // setProperties before any task asks for the cache.
    private ICache cache; // 延迟加载

    // 缓存数据存储的目录
    private String qryReqCountCacheDir = Constants.dbQryCacheObjDir + Constants.selectIdCountSubDir;

    private String configLocation = ICache.DEFAULT_PROPERTIES_FILE_NAME; // default

    // 异步处理线程数相关
    private String maxAsynThreads = null;
    private IInfiniteLoopTaskPool taskPool = new DefaultTaskPool(); // 异步操作线程池

    /**
     * 注册PropertyObserver，用于在配置改变时重新更新相关属性
     */
    public QueryRequestCountPlugin() {
        MyPropertyObserver ob = new MyPropertyObserver();
        // The observer is an inner instance, so later configuration changes write straight into
        // this plugin's fields and its pool.
        ObservablePropertyHolder.addObserver(ob);
        if (log.isDebugEnabled()) {
            log.debug("In QueryRequestCountPlugin, There are " + taskPool.getSize()
                    + " threads in taskPool! ");
        }
    }

    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
        try {
            /*
             * 将selectId放入阻塞队列，让后台异步线程在适当时机将selectId的请求计数+1
             */
            boolean succuess = queue.offer(ms.getId());
            // offer returns false at once when the queue is full; that id is dropped and never
            // counted, and an extra task is started to drain the backlog faster.
            if (!succuess) {
                log.warn("无法将数据放入异步缓存队列，队列可能已满!");
                AsynchronizedCountTask asynCountTask = new AsynchronizedCountTask(queue, getCache());
                asynCountTask.setPool(taskPool);
                taskPool.newAndStartThread(asynCountTask, false);
                log.info("!There are " + taskPool.getSize() + " threads in taskPool! ");
                if (log.isDebugEnabled()) {
                    log.debug("!There are " + taskPool.getSize() + " threads in taskPool! ");
                }
            }
        } catch (Throwable e) { 
            // 如果拦截器中的逻辑抛出异常，正常执行sql
            log.error("Error occurs before execute query!! selectId={}",ms.getId(),e);
        }

        // Kept outside the try so the query always runs, even if queuing the id or starting a task
        // threw.
        return invocation.proceed();
    }

    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    public void setProperties(Properties properties) {
        // A configLocation plugin property replaces the default file name before the file is read,
        // and getCache uses the same location later.
        if (properties.getProperty("configLocation") != null) {
        	this.configLocation = properties.getProperty("configLocation");
        }
        
        // 根据配置文件初始化属性
        Properties props = null;
        try {
            props = Utils.getProperties(this.getClass(), configLocation);
        } catch (IOException e) {
            log.error("无法读取配置文件" + configLocation);
        }
        // 配置文件读取失败时使用空配置继续初始化
        if (props == null) {
            props = new Properties();
        }
        // Plugin properties are copied over the file values, so a key set in both places keeps the
        // plugin's value; the merged set is then passed to Utils.overrideFromUniConfig.
        CollectionUtils.mergePropertiesIntoMap(properties, props);
        Utils.overrideFromUniConfig(props);

        if (props.getProperty("dbQryCache.cacheObjDir") != null) {
            this.qryReqCountCacheDir = Utils.contractDir(props
                    .getProperty("dbQryCache.cacheObjDir"), Constants.selectIdCountSubDir);
        }
        // A value that is not a number is logged, and the pool keeps the limit it already had.
        this.maxAsynThreads = props.getProperty("dbQryCache.maxAsynThreads");
        if (this.maxAsynThreads != null) {
            try {
                this.taskPool.setMaxThreads(Integer.parseInt(this.maxAsynThreads));
            } catch (Exception e) {
                log.error("传入的maxAsynThreads属性不正确。将使用默认值！", e);
            }
        }
        // 启动异步更新请求次数的线程
        int i = 0;
        // Starts getMinThreads tasks, each with its own local count map; a task handed a null
        // cache tries to get it again on every execute.
        while (i < taskPool.getMinThreads()) {
            AsynchronizedCountTask asynCountTask = new AsynchronizedCountTask(queue, getCache());
            asynCountTask.setPool(taskPool);
            taskPool.newAndStartThread(asynCountTask, true);
            i++;
        }
    }

    // 使用延迟加载，获得cache客户端
    private ICache getCache() {
        // On IOException the field stays null, so the next call tries to create the client again.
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

    // Only stores the string; the pool limit changes only in setProperties and in the observer.
    public void setMaxAsynThreads(String maxAsynThreads) {
        this.maxAsynThreads = maxAsynThreads;
    }

    /**
     * 异步读取缓存队列，获得selectId，并在本地做累加操作：
     * 同一selectId累计达到2次时写入cache；2000ms内从queue中取不到数据时，将本地累加的数据全部写入cache并清空。
     */
    protected class AsynchronizedCountTask extends AbstractInfiniteLoopTask {
        private BlockingQueue<String> queue; // 来自于外部类成员，由intercept填充
        private ICache cacheClient;
        /**
         * Each task owns its own map and no other thread touches it, so the same id can be counted
         * in several tasks at once.
         */
        private Map<String, Long> localSelectIdCount = new HashMap<String, Long>(); // 本地HashMap
        private AtomicLong lastTime = new AtomicLong(0);

        protected AsynchronizedCountTask(BlockingQueue<String> queue, ICache client) {
            this.queue = queue;
            this.cacheClient = client;
        }

        /**
         * Each call waits at most 2000 ms for one id; it returns false only after an idle wait
         * that flushed the local counts, and true otherwise.
         */
        @Override
        public boolean execute() {
            // 创建任务时未能获得cache客户端的，再次获取
            if (this.cacheClient == null) {
                this.cacheClient = getCache();
            }
        	if (System.currentTimeMillis() - lastTime.longValue() > 2000L) {
        		lastTime.getAndSet(System.currentTimeMillis());
        	}
            try {
                String selectId = queue.poll(2000L, TimeUnit.MILLISECONDS);
                if (selectId == null) { // 2000ms内没有请求，将本地数据写入Cache
                    // Iterates over a copy of the keys because entries are removed inside the
                    // loop; counts whose server is not alive stay in the map for the next flush.
                    for (String key : new ArrayList<String>(localSelectIdCount.keySet())) {
                        if (this.cacheClient.isAlive(qryReqCountCacheDir, key)) {
                            this.cacheClient.incr(qryReqCountCacheDir, key, localSelectIdCount
                                    .get(key));
                            localSelectIdCount.remove(key);
                        } else {
                            log.warn("Cache Server is not alive!!!");
                        }
                    }
                    return false;
                }
                if (log.isDebugEnabled()) {
                    log.debug("get from queue, selectId=" + selectId);
                }
                // 如果暂存selectId出现两次以上，就将该ID的请求数目累加到缓存中
                Long selectIdCount = localSelectIdCount.get(selectId);
                if (selectIdCount != null) {
                    selectIdCount++;
                } else {
                    selectIdCount = 1L;
                }
                localSelectIdCount.put(selectId, selectIdCount);
                if (selectIdCount >= 2) {
                    if (this.cacheClient.isAlive(qryReqCountCacheDir, selectId)) {
                        this.cacheClient.incr(qryReqCountCacheDir, selectId, selectIdCount);
                        localSelectIdCount.remove(selectId);
                    }
                }
            } catch (Exception e) {
                // An interrupt during poll is only logged; the method still returns true.
                if (e instanceof InterruptedException) {
                    log.warn("从异步缓存队列取selectId时发生InterruptedException");
                } else {
                    log.error("对selectId进行计数时出错！", e);
                }
            }
            return true;
        }
    }

    protected class MyPropertyObserver implements PropertyObserver {

        /**
         * Each value changes only when the module lookup finds that key; the new value itself is
         * read directly from props.
         */
        public void handleProperty(Properties props) {
            // 更新缓存目录相关属性
            if (ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE,
                    "dbQryCache.cacheObjDir") != null) {
                qryReqCountCacheDir = Utils.contractDir(props
                        .getProperty("dbQryCache.cacheObjDir"), Constants.selectIdCountSubDir);
            }
            // 更新异步线程相关属性
            if (ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE,
                    "dbQryCache.maxAsynThreads") != null) {
                maxAsynThreads = props.getProperty("dbQryCache.maxAsynThreads");
                if (maxAsynThreads != null) {
                    try {
                        taskPool.setMaxThreads(Integer.parseInt(maxAsynThreads));
                    } catch (Exception e) {
                        log.error("传入的maxAsynThreads属性不正确。将使用默认值！", e);
                    }
                }
            }
        }

    }
}
