// Stand-in for the audio player library's playback manager (no registry serves it): drives the
// current MusicPlayer, holds the media session and the player options, and tells its listener
// whenever the playback state may have changed.
package playback;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import model.TrackData;
import player.MusicPlayer;

public class PlaybackManager {
    private final MediaSessionCompat session;
    private final Runnable listener;
    private MusicPlayer player;
    private Bundle options = new Bundle();
    private boolean failed;

    public PlaybackManager(MediaSessionCompat session, Runnable listener) {
        this.session = session;
        this.listener = listener;
    }

    public MediaSessionCompat getSession() {
        return session;
    }

    private void attach(MusicPlayer next) {
        if (player == next) return;
        player = next;
        if (next != null) next.setListener(this::changed);
    }

    private void changed() {
        listener.run();
    }

    public void load(MusicPlayer next, TrackData track, boolean playWhenReady) {
        attach(next);
        failed = false;
        try {
            next.load(track, playWhenReady);
        } catch (RuntimeException error) {
            failed = true;
            changed();
        }
    }

    public void setPlaying(boolean playing) {
        if (player == null) return;
        if (playing) player.play();
        else player.pause();
    }

    /** One of PlaybackStateCompat's STATE_ values. */
    public int getState() {
        if (failed) return PlaybackStateCompat.STATE_ERROR;
        if (player == null || player.getTrack() == null) return PlaybackStateCompat.STATE_NONE;
        if (player.isFailed()) return PlaybackStateCompat.STATE_ERROR;
        if (player.isEnded()) return PlaybackStateCompat.STATE_STOPPED;
        if (player.isPlaying()) return PlaybackStateCompat.STATE_PLAYING;
        if (player.isBuffering()) return PlaybackStateCompat.STATE_BUFFERING;
        return PlaybackStateCompat.STATE_PAUSED;
    }

    public void configure(MusicPlayer next, long maxBufferMs, String audioContentType, String stopForegroundGracePeriod, String ratingTypeOrdinal) {
        attach(next);
        if (ratingTypeOrdinal != null) session.setRatingType(Integer.parseInt(ratingTypeOrdinal));
        changed();
    }

    public void updateOptions(Bundle next) {
        options = new Bundle(next);
        changed();
    }

    /** Transport actions the options allow: the capabilities list, or every basic one. */
    public long getActions() {
        int[] capabilities = options.getIntArray("capabilities");
        if (capabilities == null) {
            return PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO;
        }
        long actions = 0;
        for (int capability : capabilities) actions |= capability;
        return actions;
    }
}
