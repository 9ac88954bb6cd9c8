/*
 * Runs the vehicle integrations against the app's React instance and MusicService instances built
 * by Robolectric, with PacedAudioTrack installed as a shadow. The tests cover the OEM equalizer
 * module's reads, writes and restore, and the instrument cluster's view of our track and its
 * progress. They also cover the OEM audio status reports, a USB source taking the media session
 * and giving it back, and the capabilities the head unit reports. Much of the work runs off the
 * test thread, so most checks poll through PlaybackSessionAccess.waitFor or runFor instead of
 * asserting once.
 */
package com.albetro.music.mobile.oneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.albetro.music.mobile.MainApplication;
import com.albetro.music.mobile.RecordingPromise;
import com.autolink.adapterbinder.IAudioExtService;
import com.ecarx.xui.adaptapi.audio.audiofx.Audio;
import com.ecarx.xui.adaptapi.diminteraction.DimInteraction;
import com.ecarx.xui.adaptapi.diminteraction.IMediaInteraction;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdanor.trackplayer.service.MusicBinder;
import com.obdanor.trackplayer.service.MusicService;
import com.obdanor.trackplayer.service.PacedAudioTrack;
import com.obdanor.trackplayer.service.PlaybackSessionAccess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import model.TrackData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class VehicleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio audio = Audio.create(null);
    private ReactInstanceManager manager;

    @Before
    public void createModules() {
        // The Audio object is reset before each test so that levels, presets and bass from an
        // earlier test don't carry over.
        audio.reset();
        manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
    }

    private static RecordingPromise call(Consumer<RecordingPromise> method) throws InterruptedException {
        // Hands back the promise after settle has run the method; assertions read value on success
        // and code on rejection.
        return RecordingPromise.settle(method);
    }

    @Test
    public void equalizerListsChangesAndRestoresTheFirstSavedState() throws Exception {
        OemEqualizerModule eq = (OemEqualizerModule) manager.getNativeModule("OemEqualizer");
        ReadableMap snapshot = (ReadableMap) call(eq::snapshot).value;
        ReadableArray bands = snapshot.getArray("bands");
        // The snapshot lists five bands, the first at 60 Hz, and three presets.
        assertEquals(5, bands.size());
        assertEquals(60.0, bands.getMap(0).getDouble("frequency"), 0);
        assertEquals(3, snapshot.getArray("presets").size());
        // Band 0 at level 13 and band 5 at level 0 are both rejected with OEM_EQ_UNAVAILABLE; band
        // 5 lies past the last of the five bands.
        assertEquals("OEM_EQ_UNAVAILABLE", call(p -> eq.setBand(0, 13, p)).code);
        assertEquals("OEM_EQ_UNAVAILABLE", call(p -> eq.setBand(5, 0, p)).code);

        // A valid write resolves with a fresh snapshot, and the new level is also visible on the
        // Audio object.
        assertEquals(6, ((ReadableMap) call(p -> eq.setBand(0, 6, p)).value).getArray("bands").getMap(0).getInt("level"));
        assertEquals(6, audio.getBandLevel((short) 0));
        // Choosing preset 2 replaces the manual level, so band 0 reads 5 afterwards.
        call(p -> eq.usePreset(2, p));
        assertEquals(2, audio.getCurrentPreset());
        assertEquals(5, audio.getBandLevel((short) 0));
        call(p -> eq.setBass(true, p));
        assertTrue(audio.isMaxBassOn());

        // restore resolves without an error code and undoes all three changes: preset 0, band 0 at
        // 0 and bass off.
        assertNull(call(eq::restore).code);
        assertEquals(0, audio.getCurrentPreset());
        assertEquals(0, audio.getBandLevel((short) 0));
        assertEquals(false, audio.isMaxBassOn());
    }

    private static void runFor(long millis) throws InterruptedException {
        // Advances the main looper and real time together in 100 ms steps, so runFor(500) is five
        // steps; threads get wall time while looper tasks due in that span run.
        for (long i = 0; i < millis; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static boolean clusterShows(DimInteraction cluster, String title, int status) {
        IMediaInteraction.IPlaybackInfo info = cluster.getPlaybackInfo();
        // True only when playback info exists and both its title and status match; the tests wait
        // for status 1 after a load that plays and for 0 after pause.
        return info != null && title.equals(info.getTitle()) && info.getPlaybackStatus() == status;
    }

    @Test
    public void clusterShowsOurTrackAndItsProgressAdvancesUntilPause() throws Exception {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        MusicBinder binder = (MusicBinder) service.get().onBind(new Intent());
        // Loads and plays a track of 8000 ms; the cluster must then show its title, artist and
        // duration.
        binder.loadTrack(PlaybackSessionAccess.track(app, 8, 8000, "c1", "Cluster song", "Cluster artist"), true);
        DimInteraction cluster = DimInteraction.create(app);
        PlaybackSessionAccess.waitFor(() -> clusterShows(cluster, "Cluster song", 1));
        assertEquals("Cluster artist", cluster.getPlaybackInfo().getArtist());
        assertEquals(8000L, cluster.getPlaybackInfo().getDuration());
        // After passing one second, progress must rise by at least 900 ms twice, so a single
        // update is not enough to pass.
        PlaybackSessionAccess.waitFor(() -> cluster.getProgress() >= 1000);
        long first = cluster.getProgress();
        PlaybackSessionAccess.waitFor(() -> cluster.getProgress() >= first + 900);
        long second = cluster.getProgress();
        PlaybackSessionAccess.waitFor(() -> cluster.getProgress() >= second + 900);

        binder.pause();
        PlaybackSessionAccess.waitFor(() -> clusterShows(cluster, "Cluster song", 0));
        // Once the pause has settled, progress must not move across a further 1.5 s of looper and
        // wall time.
        runFor(500);
        long paused = cluster.getProgress();
        runFor(1500);
        assertEquals(paused, cluster.getProgress());
        service.destroy();
    }

    @Test
    public void oemAudioStatusHearsOurPlayAndPauseButNothingWhileTheVehiclesMediaPlays() throws Exception {
        // OemAudioStatus keeps one reporter for the whole JVM; clearing it makes the next one bind
        // to the service installed for this test's application.
        AudioExtHost.forgetReporter();
        IAudioExtService.Stub audioExt = AudioExtHost.install(app);
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        MusicBinder binder = (MusicBinder) service.get().onBind(new Intent());
        binder.loadTrack(PlaybackSessionAccess.track(app, 8, 8000, "o1", "Own song", "Artist"), true);
        // Playing reports status 1 with id o1, and pausing reports status 0 with the same id.
        PlaybackSessionAccess.waitFor(() -> audioExt.getLastStatus() == 1);
        assertEquals("o1", audioExt.getLastId());
        binder.pause();
        PlaybackSessionAccess.waitFor(() -> audioExt.getLastStatus() == 0);
        assertEquals("o1", audioExt.getLastId());

        // Counts the AudioExt state lines logged under the LxOemMedia tag so far, as the baseline
        // for the check below.
        long reports = reports();

        // While the vehicle's own media plays, a change of ours is not reported.
        OneOsMediaModule media = (OneOsMediaModule) manager.getNativeModule("OneOsMedia");
        // A connected, playing source 1 marks factory media as active.
        media.updateSource(JavaOnlyMap.of("source", 1, "connected", true, "playing", true,
                "title", "USB song", "controlsAvailable", true, "duration", 180000));
        PlaybackSessionAccess.waitFor(MusicService::isFactoryMediaActive);
        Bundle missing = new Bundle();
        missing.putString("id", "missing");
        missing.putString("url", "file:///missing.wav");
        // A track whose file is missing drives our player to STATE_ERROR; a second later no new
        // AudioExt line has been logged and the last id is still o1.
        binder.loadTrack(new TrackData(missing), true);
        PlaybackSessionAccess.waitFor(() -> binder.getPlaybackState() == PlaybackStateCompat.STATE_ERROR);
        runFor(1000);
        assertTrue(MusicService.isFactoryMediaActive());
        assertEquals(reports, reports());
        assertEquals("o1", audioExt.getLastId());
        service.destroy();
    }

    private static long reports() {
        return ShadowLog.getLogsForTag("LxOemMedia").stream().filter(log -> log.msg.startsWith("AudioExt state=")).count();
    }

    @Test
    public void ourOwnTrackPlayedTakesTheSessionBackFromAVehicleSource() throws Exception {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        MusicBinder binder = (MusicBinder) service.get().onBind(new Intent());
        OneOsMediaModule media = (OneOsMediaModule) manager.getNativeModule("OneOsMedia");
        media.updateSource(JavaOnlyMap.of("source", 1, "connected", true, "playing", true,
                "title", "USB song", "controlsAvailable", true, "duration", 180000));
        PlaybackSessionAccess.waitFor(MusicService::isFactoryMediaActive);

        // Playing our own track clears the factory-media flag, returns the session to
        // STATE_PLAYING and puts our title on the cluster.
        binder.loadTrack(PlaybackSessionAccess.track(app, 8, 8000, "own", "Own song", "Artist"), true);
        PlaybackSessionAccess.waitFor(() -> !MusicService.isFactoryMediaActive());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, PlaybackSessionAccess.state(service.get()).getState());
        PlaybackSessionAccess.waitFor(() -> clusterShows(DimInteraction.create(app), "Own song", 1));
        service.destroy();
    }

    @Test
    public void vehicleTypeComesFromTheHeadUnit() throws Exception {
        OneOsMediaModule media = (OneOsMediaModule) manager.getNativeModule("OneOsMedia");
        // Both flags are passed as false; the result carries the head unit's model and no tuner,
        // and the widget and open-player calls resolve false.
        ReadableMap capabilities = (ReadableMap) call(p -> media.getCapabilities(false, false, p)).value;
        assertEquals("E245", capabilities.getString("vehicleModel"));
        assertEquals(false, capabilities.getBoolean("tuner"));
        assertEquals(false, call(media::isMediaWidgetCompatible).value);
        assertEquals(false, call(media::openPlayer).value);
    }

    @Test
    public void aPlayingUsbSourceShowsInTheSessionAndItsPlayComesBack() throws Exception {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        List<Object[]> events = new ArrayList<>();
        // Every JS call from the current context is captured, so the session's play command can be
        // read back as an event.
        manager.getCurrentReactContext().setJSCallListener((module, method, args) -> events.add(args));
        OneOsMediaModule media = (OneOsMediaModule) manager.getNativeModule("OneOsMedia");
        media.updateSource(JavaOnlyMap.of("source", 1, "connected", true, "playing", true,
                "title", "USB song", "controlsAvailable", true, "duration", 180000));
        // A single idle of the main looper is enough here for the session to show the USB source
        // as playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicService.isFactoryMediaActive());
        PlaybackStateCompat state = PlaybackSessionAccess.state(service.get());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());

        // A play sent to the session while the USB source holds it is forwarded to JS as
        // onOneOsMediaCommand with source 1 and action play.
        PlaybackSessionAccess.play(service.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onOneOsMediaCommand", events.get(0)[0]);
        ReadableMap command = (ReadableMap) events.get(0)[1];
        assertEquals(1, command.getInt("source"));
        assertEquals("play", command.getString("action"));

        // A null source clears the factory-media flag.
        media.updateSource(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, MusicService.isFactoryMediaActive());
        service.destroy();
    }
}
