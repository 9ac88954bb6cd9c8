package com.albetro.music.mobile.oneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.albetro.music.mobile.MainApplication;
import com.albetro.music.mobile.RecordingPromise;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class VehicleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio audio = Audio.create(null);
    private ReactInstanceManager manager;

    @Before
    public void createModules() {
        audio.reset();
        manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
    }

    private static RecordingPromise call(Consumer<RecordingPromise> method) throws InterruptedException {
        return RecordingPromise.settle(method);
    }

    @Test
    public void equalizerListsChangesAndRestoresTheFirstSavedState() throws Exception {
        OemEqualizerModule eq = (OemEqualizerModule) manager.getNativeModule("OemEqualizer");
        ReadableMap snapshot = (ReadableMap) call(eq::snapshot).value;
        ReadableArray bands = snapshot.getArray("bands");
        assertEquals(5, bands.size());
        assertEquals(60.0, bands.getMap(0).getDouble("frequency"), 0);
        assertEquals(3, snapshot.getArray("presets").size());
        assertEquals("OEM_EQ_UNAVAILABLE", call(p -> eq.setBand(0, 13, p)).code);
        assertEquals("OEM_EQ_UNAVAILABLE", call(p -> eq.setBand(5, 0, p)).code);

        assertEquals(6, ((ReadableMap) call(p -> eq.setBand(0, 6, p)).value).getArray("bands").getMap(0).getInt("level"));
        assertEquals(6, audio.getBandLevel((short) 0));
        call(p -> eq.usePreset(2, p));
        assertEquals(2, audio.getCurrentPreset());
        assertEquals(5, audio.getBandLevel((short) 0));
        call(p -> eq.setBass(true, p));
        assertTrue(audio.isMaxBassOn());

        assertNull(call(eq::restore).code);
        assertEquals(0, audio.getCurrentPreset());
        assertEquals(0, audio.getBandLevel((short) 0));
        assertEquals(false, audio.isMaxBassOn());
    }

    @Test
    public void clusterShowsTheMusicServiceTrackAndAudioStatusStaysQuietWithoutItsService() throws Exception {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        MusicBinder binder = (MusicBinder) service.get().onBind(new Intent());
        binder.loadTrack(PlaybackSessionAccess.track(app, 60, 8000, "c1", "Cluster song", "Cluster artist"), true);
        DimInteraction cluster = DimInteraction.create(app);
        PlaybackSessionAccess.waitFor(() -> cluster.getPlaybackInfo() != null && cluster.getPlaybackInfo().getPlaybackStatus() == 1);
        IMediaInteraction.IPlaybackInfo info = cluster.getPlaybackInfo();
        assertEquals("Cluster song", info.getTitle());
        assertEquals("Cluster artist", info.getArtist());
        assertEquals(1, info.getPlaybackStatus());
        assertEquals(60000L, info.getDuration());
        assertEquals(0L, cluster.getProgress());
        // No OEM audio-status service is installed, so nothing was bound to report to.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        service.destroy();
    }

    @Test
    public void vehicleTypeComesFromTheHeadUnit() throws Exception {
        OneOsMediaModule media = (OneOsMediaModule) manager.getNativeModule("OneOsMedia");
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
        manager.getCurrentReactContext().setJSCallListener((module, method, args) -> events.add(args));
        OneOsMediaModule media = (OneOsMediaModule) manager.getNativeModule("OneOsMedia");
        media.updateSource(JavaOnlyMap.of("source", 1, "connected", true, "playing", true,
                "title", "USB song", "controlsAvailable", true, "duration", 180000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicService.isFactoryMediaActive());
        PlaybackStateCompat state = PlaybackSessionAccess.state(service.get());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());

        PlaybackSessionAccess.play(service.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onOneOsMediaCommand", events.get(0)[0]);
        ReadableMap command = (ReadableMap) events.get(0)[1];
        assertEquals(1, command.getInt("source"));
        assertEquals("play", command.getString("action"));

        media.updateSource(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, MusicService.isFactoryMediaActive());
        service.destroy();
    }
}
