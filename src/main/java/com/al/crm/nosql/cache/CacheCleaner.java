/*
 * Tears down the caches by delegating to the shared CacheFactory instance.
 */
package com.al.crm.nosql.cache;

/***
 * 
 * 销毁缓存<br>
 *
 */
public class CacheCleaner {

    public void destroy() {
        //销毁CacheFactory中的缓存
        CacheFactory.getInstance().destroy();
    }

}
