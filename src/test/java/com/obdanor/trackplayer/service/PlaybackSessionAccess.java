package com.obdanor.trackplayer.service;

import android.support.v4.media.session.PlaybackStateCompat;

/** What a controller of the music service's media session sees and sends. */
public final class PlaybackSessionAccess {
    private PlaybackSessionAccess() {}

    public static PlaybackStateCompat state(MusicService service) {
        return ((PlaybackSession) readField(service, "session")).getManager().getSession().getController().getPlaybackState();
    }

    public static void play(MusicService service) {
        service.sessionCallback.onPlay();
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
