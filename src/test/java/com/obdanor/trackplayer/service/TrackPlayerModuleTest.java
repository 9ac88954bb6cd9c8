/*
 * Runs the track player module end to end, as JS would reach it. start hosts MusicService so
 * binding reaches it, builds MainActivity and starts React Native. It then records every event the
 * module sends to JS as a name and a map at matching indexes. Tests call the module's promise
 * methods through call, which idles the main looper so replies land before the promise is read,
 * and use waitFor for playback that moves on the player's thread. The PacedAudioTrack shadow makes
 * positions advance with real time. stop resets the static loudness settings and tears down the
 * activity and the service.
 */
package com.obdanor.trackplayer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.albetro.music.mobile.MainActivity;
import com.albetro.music.mobile.MainApplication;
import com.albetro.music.mobile.RecordingPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import model.TrackData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/** The track player module as JS reaches it from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class TrackPlayerModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the test iterate while the JS call listener appends, without a
     * concurrent modification error.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ReadableMap> eventData = new CopyOnWriteArrayList<>();
    private ServiceController<MusicService> service;
    private ActivityController<MainActivity> activity;
    private TrackPlayerModule player;

    @Before
    public void start() {
        service = PlaybackSessionAccess.host(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        var manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        // No JS runs here: every call the module makes into JS lands in this listener, which takes
        // args[0] as the event name and args[1] as its data.
        manager.getCurrentReactContext().setJSCallListener((module, method, args) -> {
            events.add((String) args[0]);
            eventData.add((ReadableMap) args[1]);
        });
        // Looks up the module by its registered name, so the test uses the instance created by the
        // app's React setup.
        player = (TrackPlayerModule) manager.getNativeModule("TrackPlayerModule");
    }

    @After
    public void stop() {
        LoudnessNormalizer.setEnabled(false);
        LoudnessProcessor.updateSettings(false, new double[0], 0, false, false, 0, 0);
        activity.pause().stop().destroy();
        service.destroy();
    }

    private static RecordingPromise call(Consumer<RecordingPromise> method) {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        // Idling runs work the method posted to the main looper, so the promise is usually settled
        // when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    private static JavaOnlyMap track(TrackData track) {
        return JavaOnlyMap.of("id", track.id, "url", track.url, "title", track.title, "artist", track.artist);
    }

    private void setup() throws InterruptedException {
        // A null code means setup did not reject.
        assertNull(call(p -> player.setupPlayer(JavaOnlyMap.of("ratingType", 1), p)).await().code);
    }

    private int state() {
        return (Integer) call(player::getState).value;
    }

    /** Whether JS heard that the current track played to its end. */
    private boolean ended() {
        for (int i = 0; i < events.size(); i++) {
            // The end of a track appears as a playback-state event whose state is STATE_STOPPED.
            // The JS map holds the state as a double, which is compared with the int constant.
            if ("playback-state".equals(events.get(i)) && eventData.get(i).getDouble("state") == PlaybackStateCompat.STATE_STOPPED) return true;
        }
        return false;
    }

    @Test
    public void setupThenTwoTracksPlayInTurn() throws Exception {
        setup();
        assertTrue(PlaybackSessionAccess.session(service.get()).isActive());
        TrackData first = PlaybackSessionAccess.track(app, 0.3, 4000, "first", "First", "Tone");
        TrackData second = PlaybackSessionAccess.track(app, 0.5, 4000, "second", "Second", "Tone");
        call(p -> player.load(track(first), true, p));
        PlaybackSessionAccess.waitFor(this::ended);
        // Clearing both lists lets the next waitFor see only the second track's end, not the first
        // one.
        events.clear();
        eventData.clear();
        // As JS does on the end of a track: the next one.
        call(p -> player.load(track(second), true, p));
        PlaybackSessionAccess.waitFor(this::ended);
        // Duration is reported in seconds, so the half-second tone gives 0.5.
        assertEquals(0.5, (Double) call(player::getDuration).value, 0.01);
    }

    @Test
    public void pausePlayAndSeekMoveThePlayer() throws Exception {
        setup();
        JavaOnlyMap track = track(PlaybackSessionAccess.track(app, 5, 4000, "long", "Long", "Tone"));
        // Loaded without play-when-ready, the track waits at its start until play.
        call(p -> player.load(track, false, p));
        PlaybackSessionAccess.waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // Waiting in real time shows that the position stays at zero while the track waits
        // unplayed.
        Thread.sleep(300);
        assertEquals(0.0, (Double) call(player::getPosition).value, 0.01);
        call(player::play);
        PlaybackSessionAccess.waitFor(() -> (Double) call(player::getPosition).value > 0.2);
        call(player::pause);
        PlaybackSessionAccess.waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        double paused = (Double) call(player::getPosition).value;
        Thread.sleep(300);
        // After a pause, the position may drift by at most 0.05 s in 300 ms of real time.
        assertEquals(paused, (Double) call(player::getPosition).value, 0.05);
        call(player::play);
        PlaybackSessionAccess.waitFor(() -> (Double) call(player::getPosition).value > paused + 0.2);
        call(p -> player.seekTo(4.0, p));
        // The 5-second track is moved to 4.0 s, and the test waits for the position to reach it.
        PlaybackSessionAccess.waitFor(() -> (Double) call(player::getPosition).value >= 4.0);
        // The session's seek, as a media controller sends it.
        service.get().sessionCallback.onSeekTo(1000);
        // onSeekTo takes milliseconds, so 1000 means one second, and the position must fall back
        // below 2.0.
        PlaybackSessionAccess.waitFor(() -> (Double) call(player::getPosition).value < 2.0);
        assertEquals(5.0, (Double) call(player::getDuration).value, 0.01);
    }

    @Test
    public void mediaNextKeyReachesJs() throws Exception {
        setup();
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
        assertTrue(activity.get().dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
        PlaybackSessionAccess.waitFor(() -> events.contains("remote-next"));
    }

    /** The loudest sample AudioTrack receives while the track plays to its end. */
    private int loudestOutput(String id) throws Exception {
        // A one-element array lets the lambda update the peak.
        int[] peak = {0};
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Rebuilds each little-endian 16-bit sample from two bytes. The low byte is masked
                // to unsigned, and the high byte's sign carries into the short. For example, bytes
                // 0xD0 and 0x07 give 2000.
                peak[0] = Math.max(peak[0], Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)));
            }
        };
        // The data listener is registered statically on ShadowAudioTrack, so it is removed after
        // the track ends to keep it from counting later writes.
        ShadowAudioTrack.addAudioDataListener(listener);
        events.clear();
        eventData.clear();
        // A new id per call gives each run its own file, a one-second tone with amplitude 2000.
        JavaOnlyMap track = track(PlaybackSessionAccess.track(app, 1, 2000, id, id, "Tone"));
        call(p -> player.load(track, true, p));
        PlaybackSessionAccess.waitFor(this::ended);
        ShadowAudioTrack.removeAudioDataListener(listener);
        return peak[0];
    }

    @Test
    public void normalizerAndGainChangeTheOutputAndTheSnapshotMeasuresIt() throws Exception {
        setup();
        int plain = loudestOutput("plain");
        // With no effects on, the loudest output sample must be within 20 of the tone's 2000
        // amplitude.
        assertEquals(2000, plain, 20);
        call(p -> player.setNormalizerEnabled(true, p));
        int normalized = loudestOutput("normalized");
        assertTrue("normalizer raised a quiet track: " + normalized, normalized > plain * 1.1);
        call(p -> player.setNormalizerSuspended(true, p));
        // Suspending the normalizer must make the static isNormalizing report false.
        assertFalse(LoudnessNormalizer.isNormalizing());
        call(p -> player.setNormalizerSuspended(false, p));
        // The 6.0 argument asks for +6 dB. 10^(6/20) is about 1.995, so the output should come
        // close to double, which the check below tests as more than 1.8 times.
        assertNull(call(p -> player.updateEffectSettings(false, JavaOnlyArray.of(), 6.0, false, false, 0, 0, p)).code);
        assertNull(call(p -> player.getLoudnessSnapshot(true, p)).code);
        int louder = loudestOutput("louder");
        assertTrue("+6 dB doubled the normalized output: " + louder, louder > normalized * 1.8);
        ReadableArray snapshot = (ReadableArray) call(p -> player.getLoudnessSnapshot(true, p)).value;
        assertNotNull(snapshot);
        // The snapshot taken after playback must be an 11-element array.
        assertEquals(11, snapshot.size());
        assertEquals(8000, snapshot.getDouble(6), 0);
    }

    @Test
    public void callsBeforeSetupAndARefusedBandListReject() throws Exception {
        // Before setupPlayer, the module rejects calls with player_not_initialized.
        assertEquals("player_not_initialized", call(player::play).code);
        assertEquals("player_not_initialized", call(p -> player.setNormalizerEnabled(true, p)).code);
        setup();
        // A three-element band list is rejected with player_error and a message about the band
        // count.
        RecordingPromise refused = call(p -> player.updateEffectSettings(true, JavaOnlyArray.of(0, 5, 0), 0, false, false, 0, 0, p));
        assertEquals("player_error", refused.code);
        assertEquals("Invalid parametric EQ band count", refused.message);
    }
}
