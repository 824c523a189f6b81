// Stands in for OkGo's com.lzy.okgo.cache.CacheMode: the app asks for no cache, the only mode this stand-in has.
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
