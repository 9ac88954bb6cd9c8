/*
 * Keeps the media session showing either our own player's track or an external source, and turns
 * playback state changes into local broadcasts. The manager calls publish back; publish drops
 * field overrides when the track object changes, broadcasts a state event only when the state
 * differs from the last one sent, and writes metadata and playback state into the session unless
 * an external source holds it. It then hands the track state to the listener and rearms a
 * one-second ticker while playing. publishExternal takes the session over until it is called with
 * any null argument, and revision rises with each write to the session on either path.
 */
package com.obdanor.trackplayer.service;

import model.TrackData;
import playback.PlaybackManager;
import player.MusicPlayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.function.Consumer;

/**
 * The music service's media session and player. Publishes our own track into the session unless an
 * external source holds it, and sends each playback state change as a local broadcast.
 */
public class PlaybackSession {
    /**
     * Action of every local broadcast this class sends; TrackPlayerModule registers its receiver
     * on this same action.
     */
    static final String EVENT = "com.obdanor.trackplayer.event";

    private final Context context;
    private final PlaybackManager manager;
    /**
     * Bound to the main looper, so each tick runs on the main thread whichever thread called
     * publish.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable kept in a field so removeCallbacks in publish matches the posted instance; a
     * fresh method reference each time would be a different object and would not be removed.
     */
    private final Runnable ticker = this::tick;
    /** Overrides of the shown fields, for the track they were given for. */
    private final Bundle metadataOverrides = new Bundle();
    /**
     * The track the overrides belong to, compared by reference in publish, so a new TrackData
     * object for the same song still clears them.
     */
    private TrackData overriddenTrack;
    private Consumer<Bundle> stateListener;
    private MusicPlayer player;
    private boolean stopWithApp;
    /**
     * Starts at -1, which no STATE_ constant uses, so the first publish always broadcasts a state
     * event.
     */
    private int lastState = -1;
    /**
     * Raised by publish only when it writes our own track, and by each accepted publishExternal
     * call.
     */
    private long revision;
    /**
     * Set and cleared together with externalCommands; a non-null externalCommands is what marks
     * the session as held externally.
     */
    private PlaybackStateCompat externalState;
    private Consumer<String> externalCommands;

    PlaybackSession(Context context, MediaSessionCompat session) {
        this.context = context;
        // The manager gets publish as its change callback; it exists before any player is set, so
        // publish has to cope with a null player.
        manager = new PlaybackManager(session, this::publish);
    }

    public PlaybackManager getManager() {
        return manager;
    }

    public MusicPlayer getPlayer() {
        return player;
    }

    public MusicPlayer createPlayer(Bundle options) {
        return new MusicPlayer(context, options);
    }

    public void setPlayer(MusicPlayer next) {
        // Destroys the old player unless the same one is passed again; passing null, as release
        // does, destroys it and leaves no player. No publish follows here.
        if (player != null && player != next) player.destroy();
        player = next;
    }

    public void updateOptions(Bundle options) {
        manager.updateOptions(options);
    }

    /** Replaces one shown field of the current track (title, artist, album, artwork or lyric). */
    public void updateMetadata(String type, String metadata) {
        // Keyed by the given type; trackState reads only title, artist, album, artwork and lyric,
        // so other keys show nowhere. If the player's track changed since the last publish, the
        // publish just below clears this override as well.
        metadataOverrides.putString(type, metadata);
        publish();
    }

    public void setStopWithApp(boolean value) {
        stopWithApp = value;
    }

    boolean isStopWithApp() {
        return stopWithApp;
    }

    void setStateListener(Consumer<Bundle> listener) {
        stateListener = listener;
        // Publishes at once so a new listener gets the current track state without waiting for a
        // change.
        publish();
    }

    /** Counts every change of what the session shows; control clients must echo it. */
    long getRevision() {
        return revision;
    }

    boolean isExternal() {
        return externalCommands != null;
    }

    boolean isExternalPlaying() {
        PlaybackStateCompat state = externalState;
        // Counts as playing only while an external source holds the session and the last state it
        // gave is STATE_PLAYING.
        return externalCommands != null && state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    Consumer<String> getExternalCommands() {
        return externalCommands;
    }

    /** Shows an external source in the session; nulls give the session back to our own track. */
    boolean publishExternal(MediaMetadataCompat metadata, PlaybackStateCompat state, Consumer<String> commands) {
        // Any null argument hands the session back: both fields are cleared and publish rewrites
        // the session with our own track and state.
        if (metadata == null || state == null || commands == null) {
            externalState = null;
            externalCommands = null;
            publish();
            return false;
        }
        externalState = state;
        externalCommands = commands;
        MediaSessionCompat session = manager.getSession();
        session.setMetadata(metadata);
        session.setPlaybackState(state);
        // Activates only when inactive, so repeated calls leave an active session as it is.
        if (!session.isActive()) session.setActive(true);
        // There is no publish on this path, so external changes send no state event and do not
        // reach the listener.
        revision++;
        return true;
    }

    /** The current track as the cluster reads it. */
    Bundle trackState() {
        // Every field falls back to an empty string, false or 0 when there is no player or track,
        // so the Bundle always holds all nine keys.
        TrackData track = player != null ? player.getTrack() : null;
        Bundle state = new Bundle();
        state.putString("id", track != null ? track.id : "");
        state.putString("title", shown("title", track != null ? track.title : ""));
        state.putString("artist", shown("artist", track != null ? track.artist : ""));
        state.putString("album", shown("album", track != null ? track.album : ""));
        state.putString("artwork", shown("artwork", track != null ? track.artwork : ""));
        // The lyric comes only from the overrides; the track fields supply none.
        state.putString("lyric", metadataOverrides.getString("lyric", ""));
        // Follows the manager's state, not the player's.
        state.putBoolean("playing", manager.getState() == PlaybackStateCompat.STATE_PLAYING);
        state.putLong("position", player != null ? player.getPosition() : 0);
        state.putLong("duration", player != null ? player.getDuration() : 0);
        return state;
    }

    private String shown(String field, String trackValue) {
        // An override, even an empty string, wins over the track's value; a missing or null
        // override falls back to it.
        return metadataOverrides.getString(field, trackValue);
    }

    private void publish() {
        TrackData current = player != null ? player.getTrack() : null;
        // Reference comparison: overrides last for as long as the player returns the same
        // TrackData object.
        if (current != overriddenTrack) {
            overriddenTrack = current;
            metadataOverrides.clear();
        }
        int state = manager.getState();
        // Example: going from playing to paused gives one playback-state event carrying
        // STATE_PAUSED; another publish while still paused sends nothing, and STATE_ERROR goes out
        // as playback-error.
        if (state != lastState) {
            lastState = state;
            Bundle data = new Bundle();
            data.putInt("state", state);
            sendEvent(state == PlaybackStateCompat.STATE_ERROR ? "playback-error" : "playback-state", data);
        }
        // Built after the override reset, so a new track shows its own fields.
        Bundle track = trackState();
        // While an external source holds the session it is left as publishExternal set it, but the
        // listener below still gets our own track state.
        if (externalCommands == null) {
            MediaSessionCompat session = manager.getSession();
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.getString("id"))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getString("title"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.getString("artist"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.getString("album"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.getString("artwork"))
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.getLong("duration"))
                    .build());
            // Speed 1 only while playing lets session clients advance the position from the
            // elapsed-realtime timestamp; in any other state the position stays where it was.
            session.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(manager.getActions())
                    .setState(state, track.getLong("position"), state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f,
                            SystemClock.elapsedRealtime())
                    .build());
            revision++;
        }
        if (stateListener != null) stateListener.accept(track);
        // Cancels a pending tick first so repeated publishes never stack tickers; a new one starts
        // only while the manager reports STATE_PLAYING.
        handler.removeCallbacks(ticker);
        if (state == PlaybackStateCompat.STATE_PLAYING) handler.postDelayed(ticker, 1000);
    }

    /** While our player plays, the listener gets the track state about once a second. */
    private void tick() {
        if (stateListener != null) stateListener.accept(trackState());
        // Reposts without checking the state, so the chain stops only when a publish removes the
        // ticker and does not repost it.
        handler.postDelayed(ticker, 1000);
    }

    /**
     * The event name and its data Bundle travel as extras; TrackPlayerModule's receiver turns them
     * into JS events.
     */
    void sendEvent(String event, Bundle data) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(EVENT).putExtra("event", event).putExtra("data", data));
    }

    void release() {
        // The player is destroyed before the session is released.
        setPlayer(null);
        manager.getSession().release();
    }
}
