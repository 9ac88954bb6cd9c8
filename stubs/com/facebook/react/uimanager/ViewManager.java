// Stand-in for React Native's host runtime: creates a kind of native view, hands JS props to its
// @ReactProp setters and commands to receiveCommand, as React Native's UI manager does.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext context);

    /**
     * Only creates the view: no tag is set and no initial props are applied, unlike React Native's
     * createView, so the caller must call updateProperties itself.
     */
    public T createView(ThemedReactContext context) {
        return createViewInstance(context);
    }

    public void onDropViewInstance(T view) {}

    public void updateProperties(T view, ReadableMap props) {
        ReadableMapKeySetIterator keys = props.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            for (Method method : getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(key)) setProperty(method, prop, view, props, key);
            }
        }
    }

    private void setProperty(Method method, ReactProp prop, T view, ReadableMap props, String key) {
        Class<?> type = method.getParameterTypes()[1];
        boolean missing = props.isNull(key);
        Object value;
        // Any other setter parameter type, such as Boolean or Dynamic, is read here as a map,
        // unlike React Native, which has setters for those types.
        if (type == boolean.class) value = missing ? prop.defaultBoolean() : props.getBoolean(key);
        else if (type == int.class) value = missing ? prop.defaultInt() : props.getInt(key);
        else if (type == float.class) value = missing ? prop.defaultFloat() : (float) props.getDouble(key);
        else if (type == double.class) value = missing ? prop.defaultDouble() : props.getDouble(key);
        else if (missing) value = null;
        else if (type == Integer.class) value = props.getInt(key);
        else if (type == String.class) value = props.getString(key);
        else if (type == ReadableArray.class) value = props.getArray(key);
        else value = props.getMap(key);
        try {
            method.invoke(this, view, value);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        } catch (InvocationTargetException error) {
            throw new RuntimeException("Error while updating prop " + key, error.getCause());
        }
    }

    public void receiveCommand(T view, int commandId, ReadableArray args) {}

    /** Commands arrive by name from JS and are dispatched by the id getCommandsMap gives. */
    public void receiveCommand(T view, String commandId, ReadableArray args) {
        Map<String, Integer> commands = getCommandsMap();
        Integer id = commands != null ? commands.get(commandId) : null;
        receiveCommand(view, id != null ? id : Integer.parseInt(commandId), args);
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
