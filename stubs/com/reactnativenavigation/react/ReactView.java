// Stand-in for the navigation library's React view: a root view mounting one screen component.
package com.reactnativenavigation.react;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

public class ReactView extends ReactRootView {
    public ReactView(Context context, ReactInstanceManager reactInstanceManager, String componentName, String componentId) {
        super(context);
        Bundle properties = new Bundle();
        properties.putString("componentId", componentId);
        startReactApplication(reactInstanceManager, componentName, properties);
    }
}
