package com.obdanor.trackplayer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import app.mediacontrol.ControlReceiver;

import java.util.function.Consumer;

/**
 * The music service. Its static face lets the activity, the vehicle bridges and the lights ask
 * about and act on playback without binding.
 */
public class MusicService extends Service {
    private static volatile MusicService instance;
    private static volatile Consumer<Bundle> clusterListener;
    private static volatile boolean clusterLyrics;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final ControlReceiver controlReceiver = new ControlReceiver();
    private PlaybackSession session;
    private MediaKeyHandler mediaKeys;
    /** What the media session hands on: media buttons, transport controls and custom commands. */
    final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            return event != null && mediaKeys.onMediaSessionKeyEvent(event) || super.onMediaButtonEvent(intent);
        }
        @Override public void onPlay() { command("play"); }
        @Override public void onPause() { command("pause"); }
        @Override public void onSkipToNext() { command("next"); }
        @Override public void onSkipToPrevious() { command("previous"); }
        @Override public void onStop() { command("stop"); }
        @Override public void onSeekTo(long position) {
            if (!session.isExternal() && session.getPlayer() != null) session.getPlayer().seekTo(position);
        }
        @Override public void onCommand(String action, Bundle extras, ResultReceiver result) {
            controlReceiver.handleMessage(action, extras, result, MusicService.this::controlSnapshot,
                    control -> command(control.toLowerCase(java.util.Locale.ROOT)));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MediaSessionCompat mediaSession = new MediaSessionCompat(this, "MusicService");
        mediaSession.setCallback(sessionCallback);
        session = new PlaybackSession(this, mediaSession);
        session.setStateListener(this::sendClusterState);
        mediaKeys = new MediaKeyHandler(this, this::onMediaKey);
        mediaKeys.postActive(true);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MusicBinder(this, session);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (session.isStopWithApp()) stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        mediaKeys.close();
        session.release();
        super.onDestroy();
    }

    private void onMediaKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) command("next");
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) command("previous");
        else command(isPlaying() ? "pause" : "play");
    }

    private boolean isPlaying() {
        return session.isExternal() ? session.isExternalPlaying()
                : session.getManager().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * Transport commands go to the external source while it holds the session. Our own player plays
     * and pauses here; next and previous go to the JS side, which owns the queue.
     */
    private void command(String action) {
        Consumer<String> external = session.getExternalCommands();
        if (external != null) {
            external.accept(action);
        } else if ("play".equals(action)) {
            session.getManager().setPlaying(true);
        } else if ("pause".equals(action) || "stop".equals(action)) {
            session.getManager().setPlaying(false);
        } else {
            session.sendEvent("remote-" + action, new Bundle());
        }
    }

    private Bundle controlSnapshot() {
        Bundle snapshot = new Bundle();
        PlaybackStateCompat state = session.getManager().getSession().getController().getPlaybackState();
        snapshot.putString("owner", session.isExternal() ? "oneos"
                : session.getPlayer() != null && session.getPlayer().getTrack() != null ? "lx" : "none");
        snapshot.putLong("revision", session.getRevision());
        snapshot.putLong("actions", state != null ? state.getActions() : 0L);
        return snapshot;
    }

    private void sendClusterState(Bundle state) {
        Consumer<Bundle> listener = clusterListener;
        if (listener == null) return;
        if (!clusterLyrics) state.putString("lyric", "");
        listener.accept(state);
    }

    /** Hands an activity key event to the media keys; true when it is consumed. */
    public static boolean dispatchActivityKeyEvent(KeyEvent event) {
        MusicService service = instance;
        return service != null && service.mediaKeys.onActivityKeyEvent(event);
    }

    /** Whether the vehicle's own (factory) media plays through our session now. */
    public static boolean isFactoryMediaActive() {
        MusicService service = instance;
        return service != null && service.session.isExternalPlaying();
    }

    /** Whether our own player is playing, whoever holds the session; it takes the session back. */
    public static boolean isOwnPlaybackActive() {
        MusicService service = instance;
        return service != null && service.session.getManager().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /** Whether there is no music service, and so no session to show an external source in. */
    public static boolean isSessionUnavailable() {
        return instance == null;
    }

    /** Registers the cluster listener, which gets the current track state whenever it changes and each second while it plays. */
    public static void setClusterListener(Consumer<Bundle> listener) {
        clusterListener = listener;
        MusicService service = instance;
        if (service != null) service.handler.post(() -> service.sendClusterState(service.session.trackState()));
    }

    /** Whether the cluster shows lyric lines. */
    public static void setClusterLyricsEnabled(boolean enabled) {
        clusterLyrics = enabled;
    }

    /**
     * Publishes an external source's metadata and state into our media session and routes its
     * transport commands to the consumer; nulls clear it. Returns whether the session took it.
     */
    public static boolean publishExternalSource(MediaMetadataCompat metadata, PlaybackStateCompat state, Consumer<String> commands) {
        MusicService service = instance;
        return service != null && service.session.publishExternal(metadata, state, commands);
    }
}
