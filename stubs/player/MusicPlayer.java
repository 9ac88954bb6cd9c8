// Stand-in for the audio player library's player (no registry serves it): plays one track at a
// time through Android's MediaPlayer and reports each change to its listener.
package player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import model.TrackData;

public class MusicPlayer {
    private final Context context;
    private MediaPlayer mediaPlayer;
    private TrackData track;
    private boolean prepared;
    private boolean playWhenReady;
    private Runnable listener;

    public MusicPlayer(Context context, Bundle options) {
        this.context = context;
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    private void changed() {
        if (listener != null) listener.run();
    }

    /** Loads the track's URL and starts it once prepared when playWhenReady is set. */
    public void load(TrackData next, boolean play) throws IOException {
        release();
        track = next;
        playWhenReady = play;
        MediaPlayer created = new MediaPlayer();
        mediaPlayer = created;
        created.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        created.setOnPreparedListener(player -> {
            prepared = true;
            if (playWhenReady) player.start();
            changed();
        });
        created.setOnCompletionListener(player -> {
            playWhenReady = false;
            changed();
        });
        created.setOnErrorListener((player, what, extra) -> {
            prepared = false;
            playWhenReady = false;
            changed();
            return true;
        });
        created.setDataSource(context, Uri.parse(next.url));
        created.prepareAsync();
        changed();
    }

    public void play() {
        playWhenReady = true;
        if (prepared) mediaPlayer.start();
        changed();
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
        changed();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isBuffering() {
        return mediaPlayer != null && !prepared && playWhenReady;
    }

    public TrackData getTrack() {
        return track;
    }

    public long getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : track != null ? track.duration : 0;
    }

    private void release() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    public void destroy() {
        release();
        track = null;
        playWhenReady = false;
        changed();
    }
}
