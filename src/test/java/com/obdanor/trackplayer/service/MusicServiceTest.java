/*
 * Drives MusicService under Robolectric through its binder, its media session callback and its
 * static entry points. Results are checked through local broadcasts and the session's controller.
 * bind registers a receiver for the service's event broadcast before it creates the service, so
 * every event sent is recorded. It then idles the main looper so work posted during creation runs.
 * destroy tears the service down after each test, but the static cluster listener must be cleared
 * by the test that sets it.
 */
package com.obdanor.trackplayer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetro.music.mobile.MainActivity;
import com.albetro.music.mobile.RecordingPromise;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * names and events are parallel lists. For each broadcast, the receiver appends the event
     * string to names and its data bundle to events, so matching indexes belong to the same event.
     */
    private final List<Bundle> events = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ServiceController<MusicService> controller;
    private MusicBinder binder;

    @Before
    public void bind() {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                names.add(intent.getStringExtra("event"));
                events.add(intent.getBundleExtra("data"));
            }
        }, new IntentFilter("com.obdanor.trackplayer.event"));
        controller = Robolectric.buildService(MusicService.class).create();
        // The test calls the service through the MusicBinder that onBind returns, not through a
        // bound connection.
        binder = (MusicBinder) controller.get().onBind(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private MediaSessionCompat controllerSession() {
        // Reads the binder's private playbackSession field by reflection and unwraps it to the
        // MediaSessionCompat, so the assertions see what a media controller would see.
        return ((PlaybackSession) PlaybackSessionAccess.readField(binder, "playbackSession")).getManager().getSession();
    }

    @Test
    public void binderPlaysPausesDescribesAndStops() throws Exception {
        RecordingPromise setup = new RecordingPromise();
        binder.setupPlayer(new Bundle(), setup);
        // The test expects setup to leave the promise's value null.
        assertNull(setup.value);
        binder.loadTrack(PlaybackSessionAccess.track(context, 5, 8000, "t1", "Tone", "Test"), true);
        // Playback reaches the playing state off the main looper, so waitFor polls for it for
        // about ten seconds before failing.
        PlaybackSessionAccess.waitFor(() -> binder.getPlaybackState() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(names.contains("playback-state"));
        // lastIndexOf picks the newest playback-state event, and its data must report the playing
        // state.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, events.get(names.lastIndexOf("playback-state")).getInt("state"));
        binder.pause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, binder.getPlaybackState());

        binder.configureSession(5000, "music", "30", "1");
        MediaControllerCompat media = controllerSession().getController();
        assertTrue(controllerSession().isActive());
        Bundle options = new Bundle();
        // Capabilities arrive as an int array of action flags. With only ACTION_PLAY listed, the
        // session's actions must equal exactly that one flag.
        options.putIntArray("capabilities", new int[] {(int) PlaybackStateCompat.ACTION_PLAY});
        binder.updateOptions(options);
        assertEquals(PlaybackStateCompat.ACTION_PLAY, media.getPlaybackState().getActions());
        List<Bundle> cluster = new ArrayList<>();
        // The cluster listener is static, so it is set to null at the end of the test to keep it
        // from reaching later tests.
        MusicService.setClusterListener(cluster::add);
        binder.updateMetadata("title", "Renamed");
        assertEquals("Renamed", cluster.get(cluster.size() - 1).getString("title"));
        // Only the title was updated, so the artist from the loaded track must still be in the
        // newest cluster bundle.
        assertEquals("Test", cluster.get(cluster.size() - 1).getString("artist"));
        MusicService.setClusterListener(null);

        binder.stop();
        assertEquals(PlaybackStateCompat.STATE_NONE, binder.getPlaybackState());
        // stop must also make the service stop itself, which the Robolectric shadow records.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aTitleOverrideEndsWithItsTrack() throws Exception {
        List<Bundle> cluster = new ArrayList<>();
        MusicService.setClusterListener(cluster::add);
        binder.loadTrack(PlaybackSessionAccess.track(context, 1, 8000, "t1", "Tone", "Test"), true);
        binder.updateMetadata("title", "Renamed Tone");
        assertEquals("Renamed Tone", cluster.get(cluster.size() - 1).getString("title"));
        binder.loadTrack(PlaybackSessionAccess.track(context, 1, 8000, "t2", "Next Tone", "Test"), true);
        assertEquals("Next Tone", cluster.get(cluster.size() - 1).getString("title"));
        MusicService.setClusterListener(null);
    }

    @Test
    public void mediaNextFromTheActivityReachesThePlayerOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // The key down, the repeated key down (repeat count 1) and the key up below make one
        // press. The activity consumes each event, yet only one remote-next event may result.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
        // The static dispatcher does not consume a key that is not a media key.
        assertFalse(MusicService.dispatchActivityKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Idling delivers the queued local broadcasts before the events are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, names.stream().filter("remote-next"::equals).count());
    }

    @Test
    public void controlCommandsDispatchOncePerSequence() {
        MediaSessionCompat.Callback session = controller.get().sessionCallback;
        List<Bundle> replies = new ArrayList<>();
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle data) { replies.add(data); }
        };
        Bundle hello = new Bundle();
        hello.putInt("version", 1);
        // The HELLO reply carries the session, owner and revision values, which the CONTROL bundle
        // below sends back.
        session.onCommand("com.lxmusic.car.media.HELLO", hello, receiver);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle capabilities = replies.get(0);
        Bundle control = new Bundle();
        control.putInt("version", 1);
        control.putString("session", capabilities.getString("session"));
        control.putString("owner", capabilities.getString("owner"));
        control.putLong("revision", capabilities.getLong("revision"));
        control.putString("client", "cluster");
        control.putString("action", "NEXT");
        control.putLong("sequence", 1L);
        // The same sequence number is sent twice. The first reply's receipt is dispatched, the
        // second is duplicate, and only one remote-next event results.
        session.onCommand("com.lxmusic.car.media.CONTROL", control, receiver);
        session.onCommand("com.lxmusic.car.media.CONTROL", control, receiver);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dispatched", replies.get(1).getString("receipt"));
        assertEquals("duplicate", replies.get(2).getString("receipt"));
        assertEquals(1, names.stream().filter("remote-next"::equals).count());
    }

    @Test
    public void externalSourceShowsInTheSessionAndClearsWithNulls() {
        List<String> commands = new ArrayList<>();
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "USB song").build();
        PlaybackStateCompat playing = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build();
        // Publishing an external source returns true and puts its metadata, state and actions on
        // the service's session. Session commands then go to the given consumer.
        assertTrue(MusicService.publishExternalSource(metadata, playing, commands::add));
        MediaControllerCompat media = controllerSession().getController();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, media.getPlaybackState().getState());
        assertEquals(PlaybackStateCompat.ACTION_PAUSE, media.getPlaybackState().getActions());
        assertTrue(MusicService.isFactoryMediaActive());
        // A pause from the session reaches the external source's consumer as the string pause, not
        // the service's own player.
        controller.get().sessionCallback.onPause();
        assertEquals(List.of("pause"), commands);
        // Nulls clear the external source: the call returns false, isFactoryMediaActive turns
        // false and the session state falls back to STATE_NONE.
        assertFalse(MusicService.publishExternalSource(null, null, null));
        assertFalse(MusicService.isFactoryMediaActive());
        assertEquals(PlaybackStateCompat.STATE_NONE, media.getPlaybackState().getState());
    }
}
