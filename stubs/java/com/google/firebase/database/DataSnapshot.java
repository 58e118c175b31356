// Stand-in for the Firebase Realtime Database's DataSnapshot: an immutable copy of one node's value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    /** value: null, Boolean, Long, Double, String, HashMap (children in key order) or ArrayList. */
    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Object members in key order; array elements with keys "0", "1", ... */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
            }
        }
        return children;
    }

    /** The value as plain Java objects (null for an absent node). */
    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) value;
    }
}
