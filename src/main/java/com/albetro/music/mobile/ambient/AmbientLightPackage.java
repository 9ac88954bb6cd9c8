/*
 * Registers AmbientLightModule as this package's only native module, with no view managers.
 */
package com.albetro.music.mobile.ambient;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public final class AmbientLightPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        return Collections.singletonList(new AmbientLightModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return Collections.emptyList();
    }
}
