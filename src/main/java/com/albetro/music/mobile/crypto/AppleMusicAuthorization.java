/*
 * Runs the Apple Music sign-in through an SDK that is reached only by reflection, so the app still
 * loads when that SDK is not packaged. authorize moves to the UI thread, where startAuthorization
 * builds the SDK's sign-in intent and launches it for a result. onActivityResult is registered as
 * an activity listener at construction. It later turns the returned intent into a music user token
 * and settles the saved promise. pendingPromise allows only one sign-in in flight.
 */
package com.albetro.music.mobile.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Method;

final class AppleMusicAuthorization extends BaseActivityEventListener {
    /**
     * Tags the launched activity so onActivityResult can ignore results meant for other callers.
     */
    private static final int REQUEST_CODE = 7935;

    /**
     * Holds the promise of the sign-in in progress. It is non-null from launch until a result
     * arrives or the launch fails, and while set it makes a second request reject.
     */
    private Promise pendingPromise;

    AppleMusicAuthorization(ReactApplicationContext reactContext) {
        reactContext.addActivityEventListener(this);
    }

    static boolean isAppleMusicSdkAvailable() {
        try {
            // Passing false checks that the class is present without running its static setup.
            // LinkageError covers a class that is found but cannot be linked.
            Class.forName(
                "com.apple.android.sdk.authentication.AuthenticationFactory",
                false,
                AppleMusicAuthorization.class.getClassLoader()
            );
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    private static Method findAuthenticationManagerFactory()
        throws ClassNotFoundException, NoSuchMethodException {
        Class<?> factoryClass = Class.forName(
            "com.apple.android.sdk.authentication.AuthenticationFactory"
        );
        return factoryClass.getMethod("createAuthenticationManager", Context.class);
    }

    private void startAuthorization(
        Promise promise,
        Activity activity,
        String developerToken
    ) {
        if (pendingPromise != null) {
            promise.reject("APPLE_MUSIC_AUTH", "Apple Music 授权正在进行");
            return;
        }

        try {
            Method createAuthenticationManager = findAuthenticationManagerFactory();
            Object authManager = createAuthenticationManager.invoke(null, activity);
            // Methods are looked up on the declared return type of the factory method, because the
            // manager's class is never referenced directly.
            Method createIntentBuilder = createAuthenticationManager.getReturnType().getMethod(
                "createIntentBuilder",
                String.class
            );
            Object intentBuilder = createIntentBuilder.invoke(authManager, developerToken);
            Intent intent = (Intent) createIntentBuilder.getReturnType().getMethod("build")
                .invoke(intentBuilder);
            // Set before launching so a result delivered right afterwards finds it; if the launch
            // throws, the catch clears it again.
            pendingPromise = promise;
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception | LinkageError error) {
            pendingPromise = null;
            promise.reject("APPLE_MUSIC_AUTH", "无法打开 Apple Music 授权，请检查官方应用和 SDK");
        }
    }

    void authorize(Activity activity, String developerToken, Promise promise) {
        activity.runOnUiThread(
            () -> {
                startAuthorization(promise, activity, developerToken);
            }
        );
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE || pendingPromise == null) {
            return;
        }

        Promise promise = pendingPromise;
        // Cleared before settling so a new sign-in can start straight away.
        pendingPromise = null;

        // A null result intent is treated as a cancelled sign-in.
        if (intent == null) {
            promise.reject("APPLE_MUSIC_AUTH", "已取消 Apple Music 授权");
            return;
        }

        try {
            // No manager is kept from the launch step, so a fresh one is created from the factory
            // here.
            Method createAuthenticationManager = findAuthenticationManagerFactory();
            Object authManager = createAuthenticationManager.invoke(null, activity);
            Method handleTokenResult = createAuthenticationManager.getReturnType().getMethod(
                "handleTokenResult",
                Intent.class
            );
            Object authResult = handleTokenResult.invoke(authManager, intent);
            String token = (String) handleTokenResult.getReturnType()
                .getMethod("getMusicUserToken")
                .invoke(authResult);

            // A whitespace-only token is rejected like a missing one.
            if (token == null || token.trim().isEmpty()) {
                promise.reject("APPLE_MUSIC_AUTH", "Apple Music 未提供用户令牌，请检查授权和订阅");
            } else {
                promise.resolve(token);
            }
        } catch (Exception | LinkageError error) {
            promise.reject("APPLE_MUSIC_AUTH", "无法读取 Apple Music 授权结果");
        }
    }
}
