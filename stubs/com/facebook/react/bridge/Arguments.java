// Stand-in for React Native's host runtime: maps and arrays that hold their values in Java.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** A JS map as a Bundle: numbers as doubles, nested maps as Bundles. */
    public static Bundle toBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            Object value = entry.getValue();
            if (value == null) bundle.putString(entry.getKey(), null);
            else if (value instanceof Boolean) bundle.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Number) bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            else if (value instanceof Map) bundle.putBundle(entry.getKey(), toBundle(JavaOnlyMap.from((Map<?, ?>) value)));
            else bundle.putString(entry.getKey(), value.toString());
        }
        return bundle;
    }

    /** A Bundle as a JS map: numbers and booleans as they are, nested Bundles as maps. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) map.putMap(key, fromBundle((Bundle) value));
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value != null) map.putString(key, value.toString());
            else map.putNull(key);
        }
        return map;
    }
}
