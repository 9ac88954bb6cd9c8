// Stand-in for React Native's host runtime: the context a view manager creates its views in.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext reactApplicationContext;

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
        this.reactApplicationContext = reactApplicationContext;
    }

    @Override
    public boolean hasActiveReactInstance() {
        return reactApplicationContext.hasActiveReactInstance();
    }

    @Override
    public <T extends com.facebook.react.bridge.JavaScriptModule> T getJSModule(Class<T> module) {
        return reactApplicationContext.getJSModule(module);
    }
}
