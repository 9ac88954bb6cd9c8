/*
 * Sets up the React Native host for the whole process and runs start-up work. The host loads the
 * JS bundle path from ProtectedAssetLoader when it reports decryption enabled and otherwise uses
 * the default bundle. It registers the autolinked packages plus the app's own native packages,
 * with Hermes on, developer support off and the old architecture. attachBaseContext scales the
 * application context through DisplayScaler as MainActivity does, and onCreate starts
 * ClusterMediaBridge and StartupInitializer after the base class.
 */
package com.albetro.music.mobile;

import app.ui.effects.EffectsReactPackage;

import modules.ModulesPackage;

import android.content.Context;

import addons.AddonsPackage;

import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.albetro.music.mobile.ambient.AmbientLightPackage;
import com.albetro.music.mobile.asr.AsrPackage;
import com.albetro.music.mobile.cache.CachePackage;
import com.albetro.music.mobile.crypto.CryptoReactPackage;
import com.albetro.music.mobile.glshader.GLShaderPackage;
import com.albetro.music.mobile.lyric.LyricPackage;
import com.albetro.music.mobile.oneos.ClusterMediaBridge;
import com.albetro.music.mobile.oneos.OneOsReactPackage;
import com.albetro.music.mobile.usb.UsbPackage;
import com.albetro.music.mobile.userApi.UserApiPackage;
import com.albetro.music.mobile.utils.UtilsPackage;
import com.albetro.music.mobile.voice.SpeechPackage;
import com.albetro.music.mobile.widget.WidgetPackage;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import extras.ExtrasPackage;

import navigation.NavigationHostApplication;

import startup.StartupInitializer;

import java.util.List;

public class MainApplication extends NavigationHostApplication {

    private final ReactNativeHost reactNativeHost = new NavigationReactNativeHost(this) {
        @Override
        protected String getJSBundleFile() {
            // The path returned by extractBundle becomes the bundle file. When decryption is off,
            // the base class picks the bundle.
            return ProtectedAssetLoader.isDecryptionEnabled()
                    ? ProtectedAssetLoader.extractBundle(MainApplication.this)
                    : super.getJSBundleFile();
        }

        @Override
        protected List getPackages() {
            // Starts from the list built by PackageList and appends the app's own packages. A package left
            // out here exposes none of its native modules or views to JS.
            List packages = new PackageList(this).getPackages();
            // Order of addition is the order the host receives the packages in.
            packages.add(new CachePackage());
            packages.add(new AmbientLightPackage());
            packages.add(new ModulesPackage());
            packages.add(new GLShaderPackage());
            packages.add(new LyricPackage());
            packages.add(new UtilsPackage());
            packages.add(new CryptoReactPackage());
            packages.add(new UserApiPackage());
            packages.add(new WidgetPackage());
            packages.add(new ExtrasPackage());
            packages.add(new AddonsPackage());
            packages.add(new SpeechPackage());
            packages.add(new AsrPackage());
            packages.add(new EffectsReactPackage());
            packages.add(new UsbPackage());
            packages.add(new OneOsReactPackage());
            packages.add(new VinActivationPackage());
            return packages;
        }

        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the host loads the bundle file rather than using a
          // development server or dev menu.
          return false;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected Boolean isHermesEnabled() {
            // Hermes is the JS engine. isNewArchEnabled returning false keeps the bridge-based
            // architecture that SimpleViewManager views such as ImmersiveEffectsManager rely on.
            return Boolean.TRUE;
        }

        @Override
        protected boolean isNewArchEnabled() {
            return false;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Uses the same scaled context as MainActivity, so resources resolved at application level
        // match the activity's scaling.
        super.attachBaseContext(DisplayScaler.createScaledContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ClusterMediaBridge starts before StartupInitializer, which receives the result of the
        // host's getReactInstanceManager().
        ClusterMediaBridge.start(this);
        // ReactNativeHost creates the instance manager on the first getReactInstanceManager call,
        // so the manager exists from application start.
        StartupInitializer.initialize(this, getReactNativeHost().getReactInstanceManager());
    }
}
