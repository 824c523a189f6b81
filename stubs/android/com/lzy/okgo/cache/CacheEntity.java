// Stands in for OkGo's com.lzy.okgo.cache.CacheEntity: the "never expire" cache time.
package com.lzy.okgo.cache;

public class CacheEntity {
    public static final long CACHE_NEVER_EXPIRE = -1;
}
