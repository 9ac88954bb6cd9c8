// Stand-in for React Native's host runtime: makes one ReactApplicationContext, creates every
// package's native modules and view managers in it, and hands the host activity's lifecycle and
// results to the context's listeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Context context;
    private final List<ReactPackage> packages;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    /** Creates the context and every package's modules and view managers, once. */
    public synchronized void createReactContextInBackground() {
        if (currentReactContext != null) return;
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            List<NativeModule> modules = reactPackage.createNativeModules(reactContext);
            List<ViewManager> managers = reactPackage.createViewManagers(reactContext);
            nativeModules.addAll(modules);
            viewManagers.addAll(managers);
            Log.i("ReactNative", reactPackage.getClass().getName() + " modules=" + names(modules) + " views=" + names(managers));
        }
        for (NativeModule module : nativeModules) module.initialize();
        currentReactContext = reactContext;
    }

    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof NativeModule ? ((NativeModule) item).getName() : ((ViewManager) item).getName());
        }
        return names;
    }

    public synchronized ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** The module registered under the name JS asks for, or null. */
    public synchronized NativeModule getNativeModule(String name) {
        for (NativeModule module : nativeModules) if (module.getName().equals(name)) return module;
        return null;
    }

    /** The view manager registered under the component name JS asks for, or null. */
    public synchronized ViewManager getViewManager(String name) {
        for (ViewManager manager : viewManagers) if (manager.getName().equals(name)) return manager;
        return null;
    }

    /** The context a view is created in, themed by the given activity or context. */
    public synchronized ThemedReactContext createThemedContext(Context base) {
        return new ThemedReactContext(currentReactContext, base);
    }

    public synchronized void onHostResume(Activity activity) {
        if (currentReactContext != null) currentReactContext.onHostResume(activity);
    }

    public synchronized void onHostPause() {
        if (currentReactContext != null) currentReactContext.onHostPause();
    }

    public synchronized void onHostDestroy() {
        if (currentReactContext != null) currentReactContext.onHostDestroy();
    }

    public synchronized void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (currentReactContext != null) currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public synchronized void onNewIntent(Activity activity, Intent intent) {
        if (currentReactContext != null) currentReactContext.onNewIntent(activity, intent);
    }

    /** Invalidates every module and drops the context, as the host does when it tears down. */
    public synchronized void destroy() {
        for (NativeModule module : nativeModules) module.invalidate();
        nativeModules.clear();
        viewManagers.clear();
        if (currentReactContext != null) currentReactContext.destroy();
        currentReactContext = null;
    }
}
