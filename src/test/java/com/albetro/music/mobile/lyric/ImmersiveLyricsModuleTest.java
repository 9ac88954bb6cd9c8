/*
 * Checks that enabling the lyrics screensaver through the module bridged as ImmersiveLyrics starts
 * ImmersiveLyricsService in the foreground. It also checks that the service's notification text
 * follows the idle delay and that disabling stops the service. The module comes from the app's
 * real React instance, and the main looper is idled after each settings change so that posted work
 * runs.
 */
package com.albetro.music.mobile.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.albetro.music.mobile.ImmersiveLyricsService;
import com.albetro.music.mobile.MainApplication;
import com.albetro.music.mobile.VinActivationModule;
import com.facebook.react.ReactInstanceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveLyricsModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ImmersiveLyricsModule lyrics;

    @After
    public void switchOff() {
        // The screensaver settings outlive the test, as they outlive service instances.
        lyrics.setLyricsEnabled(false);
        lyrics.setIdleAutoShow(false, 15000);
        // Idling runs any stop or notification update that the two calls posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1043, so an update to the live notification is
        // seen without going through the service controller.
        return shadowOf(notifications).getNotification(1043).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void theScreensaverRunsInTheForegroundOnlyWhileEnabled() {
        // Overlay permission is granted before the React context and module are created and the
        // screensaver is enabled.
        ShadowSettings.setCanDrawOverlays(true);
        ReactInstanceManager manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        lyrics = (ImmersiveLyricsModule) manager.getNativeModule("ImmersiveLyrics");
        // A fresh install opens the lease with its trial.
        assertTrue(VinActivationModule.hasActiveLease());
        lyrics.setLyricsEnabled(true);
        lyrics.setIdleAutoShow(true, 500);
        shadowOf(Looper.getMainLooper()).idle();
        // The module only requests the service; the test builds it from the captured intent and
        // runs onStartCommand itself, which is where the foreground notification appears.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ImmersiveLyricsService.class.getName(), started.getComponent().getClassName());
        ServiceController<ImmersiveLyricsService> service =
                Robolectric.buildService(ImmersiveLyricsService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("沉浸歌词屏保", notification.extras.getString(Notification.EXTRA_TITLE));
        // 500 ms is clamped to the one second minimum, 60 s to the 30 s maximum.
        assertEquals("闲置 1 秒自动显示，轻触收起", notification.extras.getString(Notification.EXTRA_TEXT));
        // Changing the delay while enabled updates the existing notification instead of starting a
        // new service, so the text is read back through the notification manager.
        lyrics.setIdleAutoShow(true, 60000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("闲置 30 秒自动显示，轻触收起", notificationText());

        // Disabling stops the service, and destroy then ends the instance the controller built.
        lyrics.setLyricsEnabled(false);
        assertEquals(ImmersiveLyricsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }
}
