// Stand-in for React Native's host runtime: a native module as the host registers it.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
