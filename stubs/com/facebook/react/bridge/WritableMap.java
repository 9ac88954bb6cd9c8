// Stand-in for React Native's host runtime: a map handed back to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putNull(String key);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putMap(String key, ReadableMap value);

    void putArray(String key, ReadableArray value);

    void merge(ReadableMap source);
}
