// Stand-in for Jira's MapBuilder class (com.atlassian API not served by any registry).
package com.atlassian.jira.util.collect;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder<K, V> {
    private final Map<K, V> map = new HashMap<>();

    public static <K, V> MapBuilder<K, V> newBuilder(Map<? extends K, ? extends V> initial) {
        MapBuilder<K, V> builder = new MapBuilder<>();
        builder.map.putAll(initial);
        return builder;
    }

    public MapBuilder<K, V> add(K key, V value) {
        map.put(key, value);
        return this;
    }

    public Map<K, V> toMap() {
        return new HashMap<>(map);
    }
}
