/*
 * Holds one process-wide map from string keys to objects, created lazily with double-checked
 * locking on a volatile field. get, put and remove synchronize on that single instance, so calls
 * from different threads do not interleave.
 */
package com.midavo.mobile.bams.device2;

import java.util.HashMap;
import java.util.Map;

public final class ObjectCache {

    private static volatile ObjectCache instance = null;
    private Map cache = new HashMap();


    private ObjectCache() {
    }

    public static ObjectCache getInstance() {

        if (instance != null) return instance;

        synchronized (ObjectCache.class) {
            if (instance == null) instance = new ObjectCache();
        }
        return instance;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // Refuses copies that would get around getInstance().
        throw new CloneNotSupportedException( "Singleton class only" );
    }


    public final synchronized Object get(String key) {
        if (key == null) {
            return null;                // null key not allowed
        }
        return cache.get(key);
    }

    public final synchronized void put(String key, Object value) {
        // A null key is silently ignored. Null values are stored, so get cannot tell a missing key
        // from one mapped to null.
        if (key != null) {
            cache.put(key, value);
        }
    }

    public final synchronized Object remove(String key) {
        if (key == null) {
            return null;                // null key not allowed
        } else {
            return cache.remove(key);   // returns removed value
        }
    }
}
