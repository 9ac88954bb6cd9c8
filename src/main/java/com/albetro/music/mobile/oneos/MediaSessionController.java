/*
 * Mirrors the state of the car's built-in audio sources, delivered as Bundles, into the app's
 * media session through MusicService.publishExternalSource. It also forwards session commands back
 * to a listener. updateBundle copies each bundle and posts it to the main looper, where the
 * refresh, command and release steps all run. The registered receiver clears the mirror when the
 * app's own playback becomes active. close unregisters the receiver and queues the release, after
 * which updates and commands are ignored.
 */
package com.albetro.music.mobile.oneos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdanor.trackplayer.service.MusicService;

import java.util.Objects;

final class MediaSessionController implements AutoCloseable {
    interface CommandListener {
        void onCommand(int source, String action);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CommandListener listener;
    /**
     * Holds the latest bundle from updateBundle. A null value clears the mirror on the next
     * refresh.
     */
    private Bundle bundle;
    private MediaMetadataCompat metadata;
    /**
     * Holds a fingerprint of the fields used for the metadata. The metadata is rebuilt, and
     * artwork decoded, only when this fingerprint changes.
     */
    private String lastMetadataKey;
    private int source;
    /**
     * True only while the last publishExternalSource call for this controller returned true.
     */
    private boolean active;
    private boolean released;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if ("playback-state".equals(intent.getStringExtra("event")) && MusicService.isOwnPlaybackActive()) {
                active = false;
                MusicService.publishExternalSource(null, null, null);
            }
        }
    };

    MediaSessionController(Context context, CommandListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, new IntentFilter("com.obdanor.trackplayer.event"));
    }

    void updateBundle(Bundle bundle) {
        // The copy is taken on the caller's thread, so later changes to the caller's bundle do not
        // reach the queued update.
        Bundle copy = bundle == null ? null : new Bundle(bundle);
        handler.post(() -> applyBundle(copy));
    }

    @Override public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Posting keeps the release on the main thread, where the rest of the session state is
        // touched.
        handler.post(this::releaseSession);
    }

    private void applyBundle(Bundle next) {
        if (released) return;
        bundle = next;
        refreshSession();
    }

    private void refreshSession() {
        if (released) return;
        Bundle b = bundle;
        int newSource = b == null ? 0 : (int) getNumber(b, "source");
        // Sources 1 (USB), 2 (Bluetooth), 3 (radio) and 6 (online radio) are mirrored into the session
        boolean sourceOwned = b != null && b.getBoolean("connected") && b.containsKey("playing")
            && (newSource == 1 || newSource == 2
                || newSource == 3 || newSource == 6);
        boolean playing = sourceOwned && b.getBoolean("playing");
        // A paused bundle is mirrored only when this source was already active. For example, a
        // first bundle with playing false publishes nothing, while a pause after playback on the
        // same source publishes a paused state.
        if (!sourceOwned || MusicService.isOwnPlaybackActive() || MusicService.isSessionUnavailable() || (!playing && (!active || source != newSource))) {
            if (active) MusicService.publishExternalSource(null, null, null);
            active = false;
            return;
        }
        String sourceName = newSource == 1 ? "原车 U 盘"
            : newSource == 2 ? "蓝牙音乐"
            : newSource == 3 ? "原车收音机" : "网络电台";
        String title = getStringOrEmpty(b, "title");
        // Band 1 treats the frequency as kHz and shows it in MHz, so 98100 gives "FM 98.1 MHz".
        // Any other band shows the raw value, for example "AM 1000 kHz".
        if (title.isEmpty() && newSource == 3 && getNumber(b, "frequency") > 0) {
            long frequency = getNumber(b, "frequency");
            title = getNumber(b, "band") == 1
                ? "FM " + (frequency / 1000.0) + " MHz"
                : "AM " + frequency + " kHz";
        }
        if (title.isEmpty()) title = sourceName;
        String artist = getStringOrEmpty(b, "subtitle");
        String artwork = getStringOrEmpty(b, "artwork");
        long duration = Math.max(0, getNumber(b, "duration"));
        // For example, source 2 with id abc gives "oneos:2:abc". A missing id leaves the value
        // ending in a colon.
        String mediaId = "oneos:" + newSource + ":" + getStringOrEmpty(b, "id");
        String metadataKey = mediaId + "\n" + title + "\n" + artist + "\n" + duration + "\n" + artwork;
        if (!Objects.equals(metadataKey, lastMetadataKey)) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, sourceName)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            // Artwork arrives as a data URI; oversized payloads are skipped
            if (artwork.startsWith("data:image/") && artwork.length() <= 524288) {
                try {
                    // Everything after the first comma is the base64 payload. Without a comma,
                    // indexOf returns -1 and the whole string is decoded.
                    byte[] bytes = Base64.decode(artwork.substring(artwork.indexOf(',') + 1), Base64.DEFAULT);
                    Bitmap art = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (art != null) builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
                } catch (RuntimeException ignored) {}
            }
            metadata = builder.build();
            lastMetadataKey = metadataKey;
        }
        // Without controlsAvailable no actions are advertised, which matches the check in
        // dispatchCommand.
        long actions = b.getBoolean("controlsAvailable")
            ? PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            : 0L;
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                Math.max(0, getNumber(b, "position")), playing ? 1f : 0f, SystemClock.elapsedRealtime())
            .build();
        source = newSource;
        // active follows the publish result. After a refused publish, paused bundles are dropped
        // until playback resumes.
        active = MusicService.publishExternalSource(metadata, state, this::dispatchCommand);
    }

    private void dispatchCommand(String action) {
        // Commands are forwarded only while this controller's content is published and controls
        // are advertised. The source is reread from the current bundle.
        if (released || !active || MusicService.isOwnPlaybackActive() || MusicService.isSessionUnavailable()
            || bundle == null || !bundle.getBoolean("controlsAvailable")) return;
        listener.onCommand((int) getNumber(bundle, "source"), action);
    }

    private void releaseSession() {
        if (released) return;
        released = true;
        // Drops queued bundle updates so nothing republishes after the release.
        handler.removeCallbacksAndMessages(null);
        if (active) MusicService.publishExternalSource(null, null, null);
        active = false;
        bundle = null;
    }

    private static long getNumber(Bundle b, String key) {
        Object value = b.get(key);
        // Boxed numbers of any type are widened to long. Missing or non-numeric values read as 0,
        // so a missing source is never mirrored.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static String getStringOrEmpty(Bundle b, String key) {
        String value = b.getString(key);
        return value == null ? "" : value;
    }
}
