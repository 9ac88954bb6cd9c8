package com.albetro.music.mobile.oneos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;

import com.autolink.adapterbinder.IAudioExtService;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The head unit's part: installs its exported OEM audio extension service with Robolectric's package
 * manager and binds it to the stand-in, so that OemAudioStatus finds and reports to it.
 */
public final class AudioExtHost {
    private static final String ACTION = "com.autolink.audioextservice.AudioExtService";
    private static final String PACKAGE = "com.autolink.audioextservice";

    private AudioExtHost() {}

    public static IAudioExtService.Stub install(Application app) {
        ComponentName component = new ComponentName(PACKAGE, ACTION);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ServiceInfo service = packages.addServiceIfNotPresent(component);
        service.exported = true;
        packages.addOrUpdateService(service);
        packages.addIntentFilterForService(component, new IntentFilter(ACTION));
        IAudioExtService.Stub stub = new IAudioExtService.Stub();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE), component, stub);
        return stub;
    }

    /** Drops the process-wide reporter an earlier test in this JVM made for its own application. */
    public static void forgetReporter() throws ReflectiveOperationException {
        Field instance = OemAudioStatus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
