// Stand-in for React Native's host runtime: the context its modules and views run in. No JavaScript
// runs here; calls to a JS module reach the JSCallListener that the host's caller sets.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.common.LifecycleState;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** Receives every call the native side makes on a JS module. */
    public interface JSCallListener {
        void onCall(Class<?> module, String method, Object[] args);
    }

    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile JSCallListener jsCallListener;
    /**
     * hasActiveReactInstance reports this flag. It stays true from construction until destroy,
     * though no JS instance runs behind it. In React Native, it is true only while a live,
     * undestroyed instance exists.
     */
    private volatile boolean active = true;
    private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void setJSCallListener(JSCallListener listener) {
        jsCallListener = listener;
    }

    public boolean hasActiveReactInstance() {
        return active;
    }

    public void destroy() {
        active = false;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
        return (T) Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] {module}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? proxy == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : module.getName();
            }
            JSCallListener listener = jsCallListener;
            if (listener != null) listener.onCall(module, method.getName(), args == null ? new Object[0] : args);
            return null;
        });
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
        // A listener added while resumed gets onHostResume at once, on the caller's thread, unlike
        // React Native, which posts that call to its UI queue thread.
        if (lifecycleState == LifecycleState.RESUMED) listener.onHostResume();
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityListeners.remove(listener);
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void runOnUiQueueThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        lifecycleState = LifecycleState.RESUMED;
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
    }

    public void onHostPause() {
        lifecycleState = LifecycleState.BEFORE_RESUME;
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        lifecycleState = LifecycleState.BEFORE_CREATE;
        currentActivity = null;
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = activity;
        for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
    }
}
