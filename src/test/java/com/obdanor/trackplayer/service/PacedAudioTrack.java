package com.obdanor.trackplayer.service;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's part for a position that moves with time: an AudioTrack whose playback head advances
 * at its sample rate while it plays (and never past what was written), where Robolectric's own takes
 * every write at once.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;
    private long playingSince = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long elapsed = playingSince < 0 ? 0 : (System.nanoTime() - playingSince) * track.getSampleRate() / 1_000_000_000L;
        return (int) Math.min(super.getPlaybackHeadPosition(), playedFrames + elapsed);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSince < 0) playingSince = System.nanoTime();
    }

    @Implementation
    protected void native_pause() {
        playedFrames = getPlaybackHeadPosition();
        playingSince = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
        if (playingSince >= 0) playingSince = System.nanoTime();
    }
}
