// Stand-in for React Native's host runtime: the view a JS component is mounted in. No JavaScript
// runs here, so nothing is mounted.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {}

    public void unmountReactApplication() {
        removeAllViews();
    }
}
