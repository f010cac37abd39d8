/*
 * Intercepts MyBatis Executor.query calls and, for statements picked by configuration, swaps the
 * MappedStatement for a copy that carries a shared CacheForIBatis and a useCache flag, so the
 * query proceeds with that cache attached. A statement is picked in this order: the global
 * cacheEnabled switch, per-selectId or per-namespace useCache settings, then optional regex enable
 * and disable filters matched against the statement id. setProperties loads these settings from a
 * properties file when MyBatis configures the plugin, and the inner observer reapplies them when
 * properties are pushed at runtime. Filter results, useCache lookups and rebuilt statements are
 * memoized in concurrent maps keyed by statement id.
 */
package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.util.Utils;
import com.al.uniconfig.util.FinalObjectUtil;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheException;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Only the four-argument query overload is intercepted; args[0] is the MappedStatement that
 * intercept may replace.
 */
@Intercepts({
        @Signature(type = Executor.class, method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class
                })})
public class QueryCachingExecutorPlugin implements Interceptor {

    private static Logger log = LoggerFactory.getLogger(QueryCachingExecutorPlugin.class);

    // One cache instance is attached to every rebuilt statement; setProperties points it at
    // configLocation.
    private CacheForIBatis cache = new CacheForIBatis("defaultCache");
    private String configLocation = ICache.DEFAULT_PROPERTIES_FILE_NAME;
    // Copy-on-write lists and concurrent maps let queries read the rules while setProperties or
    // the observer rebuild them.
    private List<String> cacheDisabledFilterList = new CopyOnWriteArrayList<String>();
    private List<String> cacheEnabledFilterList = new CopyOnWriteArrayList<String>();
    // True when the enable filter list is non-empty; then only ids that match some enable filter
    // can be cached.
    private boolean isExistsCacheEnabledFilter = false;
    private boolean cacheEnabled = true;

    // Memoized filter results per statement id, cleared whenever the matching filter list is
    // rebuilt.
    private Map<String, Boolean> cacheDisabledMap = new ConcurrentHashMap<String, Boolean>();
    private Map<String, Boolean> cacheEnabledMap = new ConcurrentHashMap<String, Boolean>();

    // Rebuilt statements keyed by statement id; nothing here clears it, so a copy keeps the
    // useCache value it was built with.
    private Map<String, MappedStatement> qryStatementMap = new ConcurrentHashMap<String, MappedStatement>();
    // selectIdUseCacheMap holds explicit per-id settings, selectIdInNameSpaceUseCacheMap memoizes
    // the namespace-derived answer per id, and nameSpaceUseCacheMap holds per-namespace settings.
    private Map<String, Boolean> selectIdUseCacheMap = new ConcurrentHashMap<String, Boolean>();
    private Map<String, Boolean> selectIdInNameSpaceUseCacheMap = new ConcurrentHashMap<String, Boolean>();
    private Map<String, Boolean> nameSpaceUseCacheMap = new ConcurrentHashMap<String, Boolean>();

    public QueryCachingExecutorPlugin() {
        // Registering the observer here ties runtime property pushes to this instance's switch,
        // filter lists and useCache maps.
        MyPropertyObserver ob = new MyPropertyObserver();
        ObservablePropertyHolder.addObserver(ob);
         
        log.debug("QueryCachingExecutorPlugin start!!!");
    }


    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement ms = (MappedStatement)invocation.getArgs()[0];
        try {
            // The statement is redirected only when every gate passes: global switch, useCache
            // lookup, enable filters if any exist, and no disable filter match; otherwise the
            // original statement proceeds untouched.
            if (cacheEnabled && isUseCache(ms)) {

                if (!isExistsCacheEnabledFilter || isCustomEnableCached(ms.getId())){//未启用enabledFilter规则或者 符合某个enabledFilter规则
                    if (!isCustomDisableCached(ms.getId())) {//不符合任何disabledFilter规则

                        // The first query for an id builds the copy and later ones reuse it; if
                        // two threads both see null, createNewMappedStatement is synchronized and
                        // rechecks the map, so both get the same copy.
                        if( qryStatementMap.get(ms.getId()) == null ){
                            MappedStatement newMs = createNewMappedStatement(ms);
                            invocation.getArgs()[0] = newMs;
                            qryStatementMap.put(ms.getId(), newMs);
                        } else {
                            invocation.getArgs()[0] = qryStatementMap.get(ms.getId());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            //如果这个异常未处理，只能直接退出方法，后面的策略不再执行
            //如果进到这里，则可以直接查库，不能走缓存
            log.error("Error occurs before execute query!! selectId={}", ms.getId(), e);
        }
        // proceed runs whether or not the checks above succeeded, so the query itself is never
        // skipped.
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies the target only if it implements a type named in @Intercepts, here
        // Executor; other targets come back unchanged.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        Properties props = null;
        // 未配置configLocation时使用默认的配置文件
        configLocation = properties.getProperty("configLocation", configLocation);
        if (configLocation != null) {
            try {
                // The file's properties are loaded first, the plugin's own properties are merged
                // into them, and Utils.overrideFromUniConfig may then adjust the result.
                props = Utils.getProperties(this.getClass(), configLocation);
            } catch (IOException e) {
                log.error("无法读取配置文件" + configLocation);
                // An unreadable file aborts plugin configuration instead of running with no rules.
                throw new IllegalArgumentException("Invalid configLocation!!! configLocation="+configLocation);
            }
            CollectionUtils.mergePropertiesIntoMap(properties, props);

            Utils.overrideFromUniConfig(props);
        }

        String cacheClientModule = props.getProperty("cache.client.module");
        if (cacheClientModule != null) {
            try {
                // Writes the module name into Utils.CACHE_CLIENT_MODULE through FinalObjectUtil;
                // the observer reads pushed properties under that module, and a failure here is
                // only logged, leaving the previous value.
                FinalObjectUtil.setValue(Utils.class.getField("CACHE_CLIENT_MODULE"), cacheClientModule);
            } catch (Exception e) {
                log.error("Can't get Field CACHE_CLIENT_MODULE in Utils class!");
            }

        }

        try {
            cache.setConfigLocation(configLocation);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid configLocation!!! configLocation=" + configLocation);
        }


        // Each filter handler leaves its list unchanged when the property is absent.
        String cacheDisabledFilters = props.getProperty("dbQryCache.cacheDisabledFilter");
        handlePropOfCacheDiabledFilters(cacheDisabledFilters);


        String cacheEnabledFilters = props.getProperty("dbQryCache.cacheEnabledFilter");
        handlePropOfCacheEnabledFilters(cacheEnabledFilters);


        // An absent property keeps the current value; any value other than "true", ignoring case,
        // turns caching off.
        if (props.getProperty("dbQryCache.cacheEnabled") != null) {
            cacheEnabled = Boolean.parseBoolean(props.getProperty("dbQryCache.cacheEnabled"));
        }
        
        resolveSelectIdUseCache(props);
        resolveNameSpaceUseCache(props);

    }
    
    // Any key that contains the prefix anywhere yields an entry for the text after it, true only
    // when the value reads "true" ignoring case; e.g.
    // dbQryCache.useCache.selectId.com.x.UserMapper.getById=TRUE stores com.x.UserMapper.getById
    // -> true. Entries are added or overwritten, never removed.
    private void resolveSelectIdUseCache(Map props){
    	Set<Object> keySet = props.keySet();
        for (Object key : keySet) {
        	String keyString = key.toString().trim();
        	if(keyString.indexOf("dbQryCache.useCache.selectId.") != -1){
        		int index = keyString.indexOf("dbQryCache.useCache.selectId.");
        		selectIdUseCacheMap.put( keyString.substring(index+"dbQryCache.useCache.selectId.".length()), props.get(key).toString().equalsIgnoreCase("true"));
        	}
        }
    }
    
    // Keys are matched as in resolveSelectIdUseCache, but the suffix is taken as a namespace.
    private void resolveNameSpaceUseCache(Map props){
    	Set<Object> keySet = props.keySet();
        for (Object key : keySet) {
        	String keyString = key.toString().trim();
        	if(keyString.indexOf("dbQryCache.useCache.nameSpace.") != -1){
        		int index = keyString.indexOf("dbQryCache.useCache.nameSpace.");
        		String nameSpace = keyString.substring(index + "dbQryCache.useCache.nameSpace.".length());
        		Boolean isUseCache = (props.get(key).toString().equalsIgnoreCase("true"));
        		// Only a changed value touches state; an unchanged value is logged and skipped.
        		if(!isUseCache.equals(nameSpaceUseCacheMap.get(nameSpace))){
        			List<String> tobeClear = new LinkedList<String>();
	        		for(Map.Entry<String, Boolean> entry : selectIdInNameSpaceUseCacheMap.entrySet()){
	        			// Memoized per-id answers that begin with the namespace text are dropped
	        			// so isUseCache recomputes them; the plain prefix test also drops ids of
	        			// other namespaces sharing that text, e.g. com.x.User clears
	        			// com.x.UserMapper ids, which only forces a recompute.
	        			if(entry.getKey().startsWith(nameSpace)){
	        				tobeClear.add(entry.getKey());
	        			}
	        		}
	        		for(String tobeClearKey : tobeClear){
	        			selectIdInNameSpaceUseCacheMap.remove(tobeClearKey);
	        		}
	        		nameSpaceUseCacheMap.put(nameSpace, isUseCache);
        		}else{
        			log.info(nameSpace+", old_useCache={}, new_useCache={}, is equal, so not changed!", nameSpaceUseCacheMap.get(nameSpace), isUseCache);
        		}
        	}
        }
        
    }

    // Parses a comma-separated list of regular expressions, trimming each and skipping blanks, so
    // " a\.b , ,c" gives [a\.b, c]. A null argument keeps the old list; in both cases
    // isExistsCacheEnabledFilter is recomputed from the list.
    private void handlePropOfCacheEnabledFilters(final String cacheEnabledFilters ){
        if (cacheEnabledFilters != null) {
            List<String> bakList = new ArrayList<String>(cacheEnabledFilterList.size());
            bakList.addAll(cacheEnabledFilterList);

            cacheEnabledFilterList.clear();
            try{
                String[] cacheEnabledFilterArr = cacheEnabledFilters.split(",");
                for (String cacheEnabledFilter : cacheEnabledFilterArr) {
                    if (!"".equals(cacheEnabledFilter.trim())) {
                        cacheEnabledFilterList.add(cacheEnabledFilter.trim());
                    }
                }
            }catch (Exception e){
                log.error("cacheEnabledFilters[{}] is invalid!!!", cacheEnabledFilters, e);

                //恢复工作内存中做备份的数据
                if(cacheEnabledFilterList.isEmpty()) {
                    cacheEnabledFilterList.addAll(bakList);
                }

                // After the rollback the exception still reaches the caller, setProperties or the
                // observer.
                throw new IllegalArgumentException("cacheEnabledFilters is invalid!!!");
            }
            //规则重建完成后再清空原有判断结果，以免查询按重建中的规则缓存判断结果
            cacheEnabledMap.clear();
        }
        // An empty property value empties the list, which turns enable filtering off entirely.
        isExistsCacheEnabledFilter = cacheEnabledFilterList.size() > 0;
    }

    // Parses and rolls back like handlePropOfCacheEnabledFilters; an empty list here means no id
    // is excluded.
    private void handlePropOfCacheDiabledFilters(final String cacheDisabledFilters){
        if (cacheDisabledFilters != null) {
            List<String> bakList = new ArrayList<String>(cacheDisabledFilterList.size());
            bakList.addAll(cacheDisabledFilterList);

            cacheDisabledFilterList.clear();

            try {
                String[] cacheDisabledFilterArr = cacheDisabledFilters.split(",");
                for (String cacheDisabledFilter : cacheDisabledFilterArr) {
                    if (!"".equals(cacheDisabledFilter.trim())) {
                        cacheDisabledFilterList.add(cacheDisabledFilter.trim());
                    }
                }
            } catch (Exception e) {
                log.error("cacheDisabledFilters[{}] is invalid!!!", cacheDisabledFilters, e);

                //恢复工作内存中做备份的数据
                if(cacheDisabledFilterList.isEmpty()) {
                    cacheDisabledFilterList.addAll(bakList);
                }

                throw new IllegalArgumentException("cacheDisabledFilters is invalid!!!");
            }
            //更新属性，那么原有的Map缓存的数据需要清空（规则重建完成后再清空）
            cacheDisabledMap.clear();
        }
    }

    // Applies string properties to a cache's setters through MyBatis MetaObject, converting each
    // value to the setter's String or primitive/boxed numeric type; keys without a setter are
    // ignored, other setter types raise CacheException, and a malformed number raises
    // NumberFormatException.
    private void setCacheProperties(Cache cache, Properties properties) {
        if (properties != null) {
            MetaObject metaCache = MetaObject.forObject(cache);
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String name = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (metaCache.hasSetter(name)) {
                    Class<?> type = metaCache.getSetterType(name);
                    if (String.class == type) {
                        metaCache.setValue(name, value);
                    } else if (int.class == type
                            || Integer.class == type) {
                        metaCache.setValue(name, Integer.valueOf(value));
                    } else if (long.class == type
                            || Long.class == type) {
                        metaCache.setValue(name, Long.valueOf(value));
                    } else if (short.class == type
                            || Short.class == type) {
                        metaCache.setValue(name, Short.valueOf(value));
                    } else if (byte.class == type
                            || Byte.class == type) {
                        metaCache.setValue(name, Byte.valueOf(value));
                    } else if (float.class == type
                            || Float.class == type) {
                        metaCache.setValue(name, Float.valueOf(value));
                    } else if (double.class == type
                            || Double.class == type) {
                        metaCache.setValue(name, Double.valueOf(value));
                    } else {
                        throw new CacheException("Unsupported property type for cache: '" + name + "' of type " + type);
                    }
                }
            }
        }
    }


    /**
     * @param selectId
     * @return 返回true，则说明cacheDisabledFilters规则符合，则需要进行自定义设置，不能走缓存
     *         返回false，说明cacheDisabledFilters规则不符合，则不需要进行自定义设置，可以走缓存
     */
    private boolean isCustomDisableCached(String selectId) {
        // Both true and false are memoized, so each id compiles the disable patterns at most once
        // until the list is rebuilt.
        Boolean isCustomDisableCached = cacheDisabledMap.get(selectId);
        if (isCustomDisableCached != null) {
            return isCustomDisableCached.booleanValue();
        }

        isCustomDisableCached = false;

        for (String cacheDisabledFilter : cacheDisabledFilterList) {
            Pattern pattern = Pattern.compile(cacheDisabledFilter);
            Matcher matcher = pattern.matcher(selectId);
            // find() matches anywhere in the id, so the filter Mapper\.get matches
            // com.x.UserMapper.getById; a pattern needs ^ and $ to match only a whole id.
            isCustomDisableCached = matcher.find();
            if (isCustomDisableCached) {
                break;
            }
        }
        cacheDisabledMap.put(selectId, isCustomDisableCached);
        return isCustomDisableCached;
    }

    // Unlike the disable check, only a true result is memoized, so an id matching no enable filter
    // recompiles every pattern on each query.
    private boolean isCustomEnableCached(String selectId) {
        Boolean isCustomEnableCached = cacheEnabledMap.get(selectId);
        if (isCustomEnableCached != null) {
            return isCustomEnableCached.booleanValue();
        }

        isCustomEnableCached = false;

        for (String cacheEnabledFilter : cacheEnabledFilterList) {
            Pattern pattern = Pattern.compile(cacheEnabledFilter);
            Matcher matcher = pattern.matcher(selectId);
            isCustomEnableCached = matcher.find();
            if (isCustomEnableCached) {
                break;
            }

        }
        if (isCustomEnableCached) {
            //放到缓存
            cacheEnabledMap.put(selectId, isCustomEnableCached);
        }
        return isCustomEnableCached;
    }


    // The synchronized recheck of qryStatementMap gives exactly one copy per id even under
    // concurrent first queries.
    private synchronized MappedStatement createNewMappedStatement(MappedStatement ms) {
        if( qryStatementMap.containsKey(ms.getId())){
            return qryStatementMap.get(ms.getId());
        }

        // The copy keeps the id, SQL source and command type, so it runs the same SQL; attributes
        // not set below keep the builder's defaults.
        MappedStatement.Builder statementBuilder =
                new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), ms.getSqlSource(), ms.getSqlCommandType());

        statementBuilder.resource(ms.getResource());
        statementBuilder.fetchSize(ms.getFetchSize());
        statementBuilder.statementType(ms.getStatementType());
        statementBuilder.keyGenerator(ms.getKeyGenerator());
        // MappedStatement exposes key properties and columns as arrays, while the builder takes a
        // comma-joined string.
        statementBuilder.keyProperty(strArrayToDelimitedStr(ms.getKeyProperties()));
        statementBuilder.keyColumn(strArrayToDelimitedStr(ms.getKeyColumns()));
        statementBuilder.databaseId(ms.getDatabaseId());
        statementBuilder.timeout(ms.getTimeout());
        statementBuilder.parameterMap(ms.getParameterMap());
        statementBuilder.resultMaps(ms.getResultMaps());
        statementBuilder.resultSetType(ms.getResultSetType());
        // Attaching the shared cache is the point of the copy; useCache is recomputed from the
        // settings rather than taken from ms.
        statementBuilder.cache(this.cache);
        statementBuilder.flushCacheRequired(ms.isFlushCacheRequired());
        statementBuilder.useCache(isUseCache(ms));

        MappedStatement statement = statementBuilder.build();

        //重新放入map中
        qryStatementMap.put(ms.getId(), statement);


        return statement;
    }


    /**
     * 先按selectId的配置判断，再按所属命名空间的配置判断，命名空间的结果按selectId缓存
     *
     * @param ms
     * @return
     */
    private boolean isUseCache(MappedStatement ms) {
        // selectId settings win over namespace settings. Example: with namespace
        // com.x.UserMapper=true and no selectId entry, com.x.UserMapper.getById matches the prefix
        // "com.x.UserMapper." and true is memoized; with no matching namespace, false is memoized.
        String msId = ms.getId();
        Boolean isUseCache = selectIdUseCacheMap.get(msId);

        if (isUseCache != null) {
            log.debug("{} is use cache:{}", msId, isUseCache);
            return isUseCache;
        }else{
        	isUseCache = selectIdInNameSpaceUseCacheMap.get(msId);
        	if(isUseCache != null) {
        		log.debug("{} is use cache:{}", msId, isUseCache);
        		return isUseCache;
        	}
        	for (Map.Entry<String, Boolean> entry : nameSpaceUseCacheMap.entrySet()) {
				// Appending "." keeps namespace com.x.User from matching com.x.UserMapper.getById;
				// if several namespaces prefix an id, the first one met in ConcurrentHashMap's
				// unordered iteration wins.
				if(msId.startsWith(entry.getKey()+".")){
					selectIdInNameSpaceUseCacheMap.put(msId, nameSpaceUseCacheMap.get(entry.getKey()));
					return selectIdInNameSpaceUseCacheMap.get(msId);
				}
			}
        	selectIdInNameSpaceUseCacheMap.put(msId, false);
        	return false;
        }
        
    }


    // Reads the mapper registry from the configuration by reflection and returns the first mapper
    // type whose fully qualified name occurs in the statement id, or null.
    private Class<?> getTypeBySelectStatement(MappedStatement ms) {
        MapperRegistry mr = (MapperRegistry) getFieldValue(ms.getConfiguration(), "mapperRegistry");
        Set<Class<?>> cs = (Set<Class<?>>) getFieldValue(mr, "knownMappers");
        for (Class<?> type : cs) {
            if (ms.getId().indexOf(type.getName()) >= 0) {
                return type;
            }
        }
        return null;
    }

    private Object getFieldValue(Object value, String fieldName) {
        // Spring's findField searches the class and its superclasses, and makeAccessible lets a
        // private field be read; access failures become CacheException.
        Field field = ReflectionUtils.findField(value.getClass(), fieldName);
        ReflectionUtils.makeAccessible(field);
        try {
            return field.get(value);
        } catch (Exception e) {
            throw new CacheException("Can't get field value from " + value.getClass().getName(), e);
        }
    }

    // {"id","code"} gives "id,code"; a single element is returned as is, and null or empty gives
    // null.
    private String strArrayToDelimitedStr(String[] strs) {
        if (strs == null || strs.length == 0) {
            return null;
        }

        if (strs.length == 1) {
            return strs[0];
        }

        StringBuilder sb = new StringBuilder();
        sb.append(strs[0]);
        for (int i = 1; i < strs.length; i++) {
            sb.append(",");
            sb.append(strs[i]);
        }
        return sb.toString();
    }


    // A later setProperties call or observer push can override a value set here.
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }


    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }


    // Runtime counterpart of setProperties: reads the switch, filters and useCache settings under
    // module Utils.CACHE_CLIENT_MODULE and reapplies them, but leaves configLocation, the cache
    // and the rebuilt statements as they are.
    protected class MyPropertyObserver implements PropertyObserver {

        @Override
        public void handleProperty(Properties props) {
            String sCacheEnabled = (String)ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE, "dbQryCache.cacheEnabled");
            if (sCacheEnabled != null) {
                cacheEnabled = Boolean.parseBoolean(sCacheEnabled);
            }

            String cacheDisabledFilters = (String)ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE, "dbQryCache.cacheDisabledFilter");
            // An invalid filter list throws out of handleProperty, so the settings after it in
            // this push are not applied.
            handlePropOfCacheDiabledFilters(cacheDisabledFilters);

            String cacheEnabledFilters = (String)ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE, "dbQryCache.cacheEnabledFilter");
            handlePropOfCacheEnabledFilters(cacheEnabledFilters);

            Map<String, Object> selectIdUseCacheMap = ObservablePropertyHolder.getPropertyByPrefix(props,Utils.CACHE_CLIENT_MODULE, "dbQryCache.useCache.selectId.");
            resolveSelectIdUseCache(selectIdUseCacheMap);
            
            Map<String, Object> nameSpaceUseCacheMap = ObservablePropertyHolder.getPropertyByPrefix(props,Utils.CACHE_CLIENT_MODULE, "dbQryCache.useCache.nameSpace.");
            resolveNameSpaceUseCache(nameSpaceUseCacheMap);
        }
    }

}
