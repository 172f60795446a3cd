// Stand-in for the ixteza platform: one cache a session; a null session id has none.
package com.ixteza.xcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionCacheManager {

    private final Map caches = new ConcurrentHashMap();

    public Cache getSessionCache(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return (Cache) caches.computeIfAbsent(sessionId, id -> new Cache());
    }
}
