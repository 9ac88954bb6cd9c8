/*
 * Tests the ambient light module against a Car handle, with the module's React context created
 * through the app. connect must report the lamp state. Frames take the lamp only while the
 * playback state is 3; releasing, stopping playback, or letting the lease go unrenewed puts back
 * the connected colour and mode. Theme and off commands apply, and colour value 255 is refused.
 */
package com.albetro.music.mobile.ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetro.music.mobile.MainApplication;
import com.albetro.music.mobile.RecordingPromise;
import com.ecarx.xui.adaptapi.car.Car;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmbientLightTest {
    private static final int POWER = 553979904;
    private static final int MODE = 537526784;
    private static final int COLOR = 537528576;
    private static final int THEME = 704709120;
    private static final int ZONE_MAIN = 537526528;

    private final Car car = Car.create(null);
    private ReactInstanceManager manager;
    private AmbientLightModule lights;

    @Before
    public void createModule() throws Exception {
        car.reset();
        manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        lights = (AmbientLightModule) manager.getNativeModule("AmbientLightControl");
        // connect resolves with the lamp state read at connection time, and these are the values
        // later steps expect to see restored, such as rgb 0x3366FF.
        RecordingPromise connected = new RecordingPromise();
        lights.connect(connected);
        ReadableMap state = (ReadableMap) connected.await().value;
        assertEquals(true, state.getBoolean("power"));
        assertEquals(0x3366FF, state.getInt("rgb"));
        assertEquals(0, state.getInt("theme"));
        assertEquals(true, state.getBoolean("colorControl"));
        assertEquals(true, state.getBoolean("dynamic"));
    }

    /**
     * Sends the playback-state event synchronously, so the module has seen it before the next line
     * runs. The test uses 3 while playing and 2 after stopping.
     */
    private void playing(int state) {
        Bundle data = new Bundle();
        data.putInt("state", state);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(
                new Intent("com.obdanor.trackplayer.event").putExtra("event", "playback-state").putExtra("data", data));
    }

    /**
     * Passes false as frame's second argument and returns whatever the promise resolved with.
     */
    private Object frame(int rgb) throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();
        lights.frame(rgb, false, promise);
        return promise.await().value;
    }

    /** Waits for the single worker to finish what was queued before. */
    private void drain() throws InterruptedException {
        frame(0x3366FF);
    }

    @Test
    public void framesTakeTheLampWhilePlayingAndReleaseOrLeaseEndPutsItBack() throws Exception {
        // Before any playing event, a frame resolves FALSE rather than "running".
        assertEquals(Boolean.FALSE, frame(0xFF0000));
        playing(3);
        assertEquals("running", frame(0xFF0000));
        // While playing, the frame colour is written to the main zone and MODE moves to another
        // value.
        assertEquals(0xFF0000, car.getFunctionValue(COLOR, ZONE_MAIN));
        assertEquals(537526787, car.getFunctionValue(MODE));
        lights.release();
        playing(2);
        // drain waits out the work queued by release and the stop event. After that, the connected
        // colour and a MODE value different from the running one are back.
        drain();
        assertEquals(0x3366FF, car.getFunctionValue(COLOR, ZONE_MAIN));
        assertEquals(537526785, car.getFunctionValue(MODE));

        playing(3);
        assertEquals("running", frame(0x00FF00));
        // No frame within the 1.5 s lease: the saved state comes back by itself.
        Thread.sleep(2500);
        assertEquals(0x3366FF, car.getFunctionValue(COLOR, ZONE_MAIN));
        assertEquals(537526785, car.getFunctionValue(MODE));
    }

    @Test
    public void commandsSetThemesOrTurnOffButRefuseColour255() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onHostResume(activity);
        RecordingPromise theme = new RecordingPromise();
        // Command 2 with value 3 sets a theme and resolves without a code, leaving the THEME
        // function at the asserted value.
        lights.command(2, 3, theme);
        assertNull(theme.await().code);
        assertEquals(704709126, car.getFunctionValue(THEME));
        RecordingPromise blue255 = new RecordingPromise();
        lights.command(1, 255, blue255);
        // Colour command 1 with value 255 is rejected rather than applied.
        assertEquals("LIGHT_UNAVAILABLE", blue255.await().code);
        RecordingPromise off = new RecordingPromise();
        lights.command(0, 0, off);
        assertNull(off.await().code);
        // Command 0 turns the lamp off, which reads back as POWER 0.
        assertEquals(0, car.getFunctionValue(POWER));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
