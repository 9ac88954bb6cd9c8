// Stand-in for the head unit's vehicle SDK: a simulated instrument cluster that keeps the last
// playback info and progress it was given.
package com.ecarx.xui.adaptapi.diminteraction;

import android.content.Context;

public final class DimInteraction implements IMediaInteraction {
    private static final DimInteraction INSTANCE = new DimInteraction();
    private volatile IPlaybackInfo playbackInfo;
    private volatile long progress;

    private DimInteraction() {}

    public static DimInteraction create(Context context) {
        return INSTANCE;
    }

    public IMediaInteraction getMediaInteraction() {
        return this;
    }

    @Override
    public void updatePlaybackInfo(IPlaybackInfo info) {
        playbackInfo = info;
    }

    @Override
    public void updateCurrentProgress(long position) {
        progress = position;
    }

    /** What the cluster shows now: the last info given, or null. */
    public IPlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    public long getProgress() {
        return progress;
    }
}
