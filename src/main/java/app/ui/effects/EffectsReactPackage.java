/*
 * Registers one native module, MiniPlayerModule, and one view manager, ImmersiveEffectsManager,
 * with React Native, creating a new instance of each on every call.
 */
package app.ui.effects;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.albetro.music.mobile.ImmersiveEffectsManager;
import com.albetro.music.mobile.miniplayer.MiniPlayerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectsReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList();
        // The list is mutable, so more modules can be added here before it is returned.
        modules.add(new MiniPlayerModule(reactContext));
        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new ImmersiveEffectsManager());
    }
}
