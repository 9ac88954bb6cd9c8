package com.obdanor.trackplayer.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

import model.TrackData;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What a controller of the music service's media session sees and sends, and tracks it plays. */
public final class PlaybackSessionAccess {
    private PlaybackSessionAccess() {}

    public static PlaybackStateCompat state(MusicService service) {
        return ((PlaybackSession) readField(service, "session")).getManager().getSession().getController().getPlaybackState();
    }

    public static void play(MusicService service) {
        service.sessionCallback.onPlay();
    }

    /** A track at uri that the simulated device's media player plays for playsMs. */
    public static TrackData track(Context context, Uri uri, long playsMs, String id, String title, String artist) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo((int) playsMs, 0));
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("url", uri.toString());
        data.putString("title", title);
        data.putString("artist", artist);
        return new TrackData(data);
    }

    static Object readField(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
