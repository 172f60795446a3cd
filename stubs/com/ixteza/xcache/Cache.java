// Stand-in for the ixteza platform: one cache, a map that several threads may share and that holds null keys and values.
package com.ixteza.xcache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Cache {

    private final Map values = Collections.synchronizedMap(new HashMap());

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
