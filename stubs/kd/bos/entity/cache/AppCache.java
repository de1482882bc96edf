// Stand-in for the platform's app cache: held in memory, one cache per app, each value kept for its timeout.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> cls) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return cls.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
