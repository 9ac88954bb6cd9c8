// Stand-in for React Native's host runtime: a native module as the host registers it.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called by the host once every module of the context exists. */
    void initialize();

    void invalidate();
}
