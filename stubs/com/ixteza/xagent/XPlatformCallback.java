// Stand-in for the ixteza platform: the platform's log, assets, caches and service registry.
package com.ixteza.xagent;

import com.ixteza.engine.Engine;
import com.ixteza.engine.EngineException;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xasset.AssetResourceManager;
import com.ixteza.xcache.CacheManager;
import com.ixteza.xlog.XLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XPlatformCallback {

    private final XLog log;

    private final AssetResourceManager assetRM = new AssetResourceManager();

    private final CacheManager cacheManager = new CacheManager();

    private final Map services = new ConcurrentHashMap();

    public XPlatformCallback(XLog log) {
        this.log = log;
    }

    public XLog getXLog() {
        return log;
    }

    public AssetResourceManager getAssetRM() {
        return assetRM;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void registerService(String name, Engine engine) {
        services.put(name, engine);
    }

    /** Runs the engine registered as service: args are the input and the return XDocument. */
    public void serviceRequest(String service, String action, Object[] args,
        RequestIdentification requestId) {
        Engine engine = (Engine) services.get(service);
        if (engine == null) {
            throw new EngineException("Unknown service: " + service);
        }
        synchronized (engine) {
            engine.execute(requestId, (XDocument) args[0], (XDocument) args[1], action);
        }
    }
}
