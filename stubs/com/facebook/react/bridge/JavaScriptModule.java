// Stand-in for React Native's host runtime (no JavaScript runs here): a JS-side module whose calls
// go to the Java listener set on the ReactContext.
package com.facebook.react.bridge;

public interface JavaScriptModule {}
