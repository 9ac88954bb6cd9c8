// Stand-in for React Native's host runtime: an ActivityEventListener that ignores every event.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public abstract class BaseActivityEventListener implements ActivityEventListener {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    @Override
    public void onNewIntent(Intent intent) {}
}
