/*
 * Gives clients bound to MusicService control over playback by delegating to the shared
 * PlaybackSession and its PlaybackManager. getPlayer creates a player from an empty Bundle when
 * the session has none, so loadTrack and configureSession pass a player on, while setupPlayer
 * replaces it from the caller's data.
 */
package com.obdanor.trackplayer.service;

import model.TrackData;
import playback.PlaybackManager;
import player.MusicPlayer;

import android.os.Binder;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.facebook.react.bridge.Promise;

public class MusicBinder extends Binder {

    private final MusicService service;
    private final PlaybackSession playbackSession;

    public MusicBinder(MusicService service, PlaybackSession playbackSession) {
        this.service = service;
        this.playbackSession = playbackSession;
    }

    public void pause() {
        playbackSession.getManager().setPlaying(false);
    }

    /**
     * Destroys any player, marks the manager not playing, then stops the service.
     */
    public void stop() {
        if (playbackSession.getPlayer() != null) {
            playbackSession.getPlayer().destroy();
        }

        playbackSession.getManager().setPlaying(false);

        service.stopSelf();
    }

    public MusicPlayer getPlayer() {
        MusicPlayer player = playbackSession.getPlayer();
        if (player == null) {
            player = playbackSession.createPlayer(new Bundle());
            playbackSession.setPlayer(player);
        }
        return player;
    }

    public int getPlaybackState() {
        return playbackSession.getManager().getState();
    }

    public void post(Runnable runnable) {
        // Runs the task on the service's handler.
        service.handler.post(runnable);
    }

    public void setupPlayer(Bundle data, Promise callback) {
        playbackSession.setPlayer(playbackSession.createPlayer(data));

        // The promise resolves with null once the new player is set.
        callback.resolve(null);
    }

    public void updateOptions(Bundle data) {
        playbackSession.updateOptions(data);
    }

    public void updateMetadata(String type, String metadata) {
        playbackSession.updateMetadata(type, metadata);
    }

    /**
     * Loads through getPlayer so a player exists, then marks the manager as playing or paused,
     * as playWhenReady asks.
     */
    public void loadTrack(TrackData track, boolean playWhenReady) {
        PlaybackManager manager = playbackSession.getManager();
        manager.load(getPlayer(), track, playWhenReady);
        manager.setPlaying(playWhenReady);
    }

    public void configureSession(long maxBufferMs, String audioContentType, String stopForegroundGracePeriod, String ratingTypeOrdinal) {
        PlaybackManager manager = playbackSession.getManager();
        manager.configure(getPlayer(), maxBufferMs, audioContentType, stopForegroundGracePeriod, ratingTypeOrdinal);
        MediaSessionCompat session = manager.getSession();

        // The session is activated only once; later calls just reconfigure.
        if (session.isActive()) return;

        session.setActive(true);
    }

    public void configureOptions(Bundle data) {
        // stopWithApp defaults to false when the key is absent.
        playbackSession.setStopWithApp(data.getBoolean("stopWithApp", false));

        playbackSession.getManager().updateOptions(data);
    }
}
