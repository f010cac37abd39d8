package com.al.crm.nosql.cache.routing;

/**
 * This is used to return the cache db key,is used in routing plate with multiple cluster or instance of redis server
 */
public interface ICacheRoutingStrategy {
	
    /**
     * Returns a name listed in cache.db.keys, or null for the default partition.
     */
    public String currentCacheKey();
    
}
