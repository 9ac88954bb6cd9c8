/*
 * Helpers shared by the service tests. They reach the music service's media session by reflection
 * and drive its callback. They poll until playback running on another thread meets a condition.
 * They host the service so that binding to it works, and they write tone files to load as tracks.
 * Every member is static and the private constructor blocks instances.
 */
package com.obdanor.trackplayer.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import model.TrackData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** What a controller of the music service's media session sees and sends, and tracks it plays. */
public final class PlaybackSessionAccess {
    private PlaybackSessionAccess() {}

    public static MediaSessionCompat session(MusicService service) {
        // Reads the service's own private session field, unlike the binder's playbackSession field
        // that MusicServiceTest reads.
        return ((PlaybackSession) readField(service, "session")).getManager().getSession();
    }

    public static PlaybackStateCompat state(MusicService service) {
        return session(service).getController().getPlaybackState();
    }

    public static void play(MusicService service) {
        service.sessionCallback.onPlay();
    }

    /** Runs the main looper (and the player's thread beside it) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper by 50 ms of simulated time and sleeps 50 ms of real
        // time, so both posted work and the player's thread move on. It gives up after 200 rounds,
        // about ten seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // This last check fails the test if the condition still does not hold.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The host's part: creates the music service and registers its binder for its component, since
     * Robolectric creates no bound service by itself.
     */
    public static ServiceController<MusicService> host(Application app) {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // A bindService call for MusicService's component then gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(new Intent()));
        return service;
    }

    /** A 16-bit 8 kHz mono WAV of a 440 Hz tone in the files dir, as a track. */
    public static TrackData track(Context context, double seconds, int amplitude, String id, String title, String artist) throws IOException {
        // For example, 0.3 seconds gives 2400 samples and a 4800-byte data chunk.
        int samples = (int) (seconds * 8000);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 44-byte header. The RIFF size is 36 plus the data bytes. The 16-byte format
        // chunk holds format 1 (PCM), one channel, 8000 Hz, a byte rate of 16000 and a block align
        // of 2 for 16-bit mono. The data chunk length comes last.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        // The cast truncates toward zero, so peaks stay at or just under the amplitude.
        for (int i = 0; i < samples; i++) wav.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 8000)));
        // The file is named after the id, so reusing an id overwrites the earlier tone.
        File file = new File(context.getFilesDir(), id + ".wav");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(wav.array());
        }
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("url", Uri.fromFile(file).toString());
        data.putString("title", title);
        data.putString("artist", artist);
        return new TrackData(data);
    }

    static Object readField(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so it does not find a field
            // declared in a superclass.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException error) {
            // Any reflection failure becomes an AssertionError, which fails the calling test.
            throw new AssertionError(error);
        }
    }
}
