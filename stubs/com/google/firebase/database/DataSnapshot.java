// Stand-in for the Firebase Realtime Database SDK's DataSnapshot, for running the app under
// Robolectric: an unchanging copy of one location of the in-memory tree.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object data;

    DataSnapshot(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return data != null;
    }

    /** String, Boolean, Long, Double, Map<String, Object> or List<Object>; null when absent. */
    public Object getValue() {
        return Mapper.toJava(data);
    }

    /** Maps the data onto valueType: a no-arg constructor, then fields set by name. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.fromPlain(data, valueType);
    }

    public DataSnapshot child(String path) {
        Object node = data;
        String last = null;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + data + " }";
    }
}
