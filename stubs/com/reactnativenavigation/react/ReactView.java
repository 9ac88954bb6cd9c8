// Stand-in for the navigation library's React view: a root view mounting one screen component.
package com.reactnativenavigation.react;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

public class ReactView extends ReactRootView {
    private final String componentId;

    public ReactView(Context context, ReactInstanceManager reactInstanceManager, String componentName, String componentId) {
        super(context);
        this.componentId = componentId;
        Bundle properties = new Bundle();
        properties.putString("componentId", componentId);
        startReactApplication(reactInstanceManager, componentName, properties);
    }

    public String getComponentId() {
        return componentId;
    }
}
