// Stand-in for React Native's host runtime: a WritableArray that holds its values in Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    /** Builds an array from the given values, as JS would hand it over. */
    public static JavaOnlyArray of(Object... items) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.values.addAll(Arrays.asList(items));
        return array;
    }

    @Override public int size() { return values.size(); }
    @Override public boolean isNull(int index) { return values.get(index) == null; }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
    @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
    @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
            else if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
            result.add(value);
        }
        return result;
    }

    @Override public void pushNull() { values.add(null); }
    @Override public void pushString(String value) { values.add(value); }
    /**
     * Stores the int as an Integer, unlike React Native's JavaOnlyArray, which stores it as a
     * Double, so toArrayList and toString show it unconverted; getInt and getDouble read either
     * through Number.
     */
    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public void pushArray(ReadableArray value) { values.add(value); }

    @Override public String toString() { return values.toString(); }
}
