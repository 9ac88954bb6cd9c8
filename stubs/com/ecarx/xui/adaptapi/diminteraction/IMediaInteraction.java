// Stand-in for the head unit's vehicle SDK: the instrument cluster's media display.
package com.ecarx.xui.adaptapi.diminteraction;

import android.net.Uri;

public interface IMediaInteraction {
    void updatePlaybackInfo(IPlaybackInfo info);

    void updateCurrentProgress(long position);

    /** What the cluster asks of the playing media. */
    interface IPlaybackInfo {
        int getSourceType();

        String getUUID();

        String getTitle();

        String getArtist();

        String getAlbum();

        long getDuration();

        int getPlaybackStatus();

        Uri getArtwork();

        String getCurrentLyricSentence();
    }
}
