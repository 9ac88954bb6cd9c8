// Stand-in for the audio player library's player (no registry serves it): hands one track at a
// time on to media3's ExoPlayer, whose audio sink runs the loudness processors, and reports each
// change to its listener.
package player;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import com.obdanor.trackplayer.service.LoudnessNormalizer;
import com.obdanor.trackplayer.service.LoudnessProcessor;

import model.TrackData;

public class MusicPlayer {
    private final Context context;
    private ExoPlayer exoPlayer;
    private TrackData track;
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

    /** Loads the track's URL, created on first use with the loudness processors in its sink. */
    public void load(TrackData next, boolean playWhenReady) {
        track = next;
        MediaItem item = MediaItem.fromUri(next.url);
        if (exoPlayer == null) {
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(context) {
                @Override
                protected AudioSink buildAudioSink(Context context, boolean floatOutput, boolean playbackParams) {
                    return new DefaultAudioSink.Builder(context)
                            .setAudioProcessors(new AudioProcessor[] {new LoudnessNormalizer(), new LoudnessProcessor()})
                            .build();
                }
            };
            exoPlayer = new ExoPlayer.Builder(context, renderers).build();
            exoPlayer.addListener(new Player.Listener() {
                @Override public void onEvents(Player player, Player.Events events) { changed(); }
            });
        }
        exoPlayer.setMediaItem(item);
        exoPlayer.setPlayWhenReady(playWhenReady);
        exoPlayer.prepare();
        changed();
    }

    public void play() {
        if (exoPlayer != null) exoPlayer.play();
    }

    public void pause() {
        if (exoPlayer != null) exoPlayer.pause();
    }

    public void seekTo(long positionMs) {
        if (exoPlayer != null) exoPlayer.seekTo(positionMs);
    }

    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    public boolean isBuffering() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /** Whether the track played to its end. */
    public boolean isEnded() {
        return exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_ENDED;
    }

    public boolean isFailed() {
        return exoPlayer != null && exoPlayer.getPlayerError() != null;
    }

    public TrackData getTrack() {
        return track;
    }

    public long getPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        long duration = exoPlayer != null ? exoPlayer.getDuration() : C.TIME_UNSET;
        return duration != C.TIME_UNSET ? duration : track != null ? track.duration : 0;
    }

    public void destroy() {
        if (exoPlayer != null) exoPlayer.release();
        exoPlayer = null;
        track = null;
        changed();
    }
}
