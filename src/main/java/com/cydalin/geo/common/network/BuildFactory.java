/*
 * Keeps one generated API object per interface name and base URL, building each through
 * RetrofitManager on its first request. Keys are lower-cased, so base URLs that differ only in
 * case share one entry.
 */
package com.cydalin.geo.common.network;

import java.util.HashMap;

public class BuildFactory {

    private HashMap<String, Object> retrofits = new HashMap();

    private static class StaticSingletonHolder {
        private static final BuildFactory INSTANCE = new BuildFactory();
    }

    public static BuildFactory getInstance() {
        return StaticSingletonHolder.INSTANCE;
    }

    public <T> T create(Class<T> apiClass, String baseUrl) {
        String key = (apiClass.getSimpleName() + "_" + baseUrl).toLowerCase();
        Object object = null;
        if (!retrofits.containsKey(key)) {
            try {
                object = RetrofitManager.getInstance().getBuilder(baseUrl).build().create(apiClass);
                retrofits.put(key, object);
            } catch (Exception ex) {
                // On a build failure the whole cache is cleared and the build tried once more; a
                // second failure goes to the caller.
                retrofits.clear();
                object = RetrofitManager.getInstance().getBuilder(baseUrl).build().create(apiClass);
                retrofits.put(key, object);
            }
        } else {
            object = retrofits.get(key);
            // An entry of the wrong type under this key is replaced by a freshly built object.
            if (object != null && !apiClass.isInstance(object)) {
                retrofits.remove(key);
                object = RetrofitManager.getInstance().getBuilder(baseUrl).build().create(apiClass);
                retrofits.put(key, object);
            }

        }

        return (T) object;
    }
}
