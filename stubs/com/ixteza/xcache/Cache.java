// Stand-in for the ixteza platform: one cache, a map that several threads may share.
package com.ixteza.xcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {

    private final Map values = new ConcurrentHashMap();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public void removeValue(String key) {
        values.remove(key);
    }

    public boolean checkContainsKey(String key) {
        return values.containsKey(key);
    }
}
