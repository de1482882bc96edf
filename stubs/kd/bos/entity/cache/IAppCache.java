// Stand-in for the platform's per-app cache.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> cls);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
