// Stand-in for the ixteza platform: the application cache and the per-session caches.
package com.ixteza.xcache;

public class CacheManager {

    private final Cache applicationCache = new Cache();

    private final SessionCacheManager sessionCacheManager = new SessionCacheManager();

    public Cache getApplicationCache() {
        return applicationCache;
    }

    public SessionCacheManager getSessionCacheManager() {
        return sessionCacheManager;
    }
}
