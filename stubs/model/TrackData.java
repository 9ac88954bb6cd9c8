// Stand-in for the audio player library's track type (no registry serves it): one playable track.
package model;

import android.os.Bundle;

public class TrackData {
    public final String id;
    public final String url;
    public final String title;
    public final String artist;
    public final String album;
    public final String artwork;
    /** Length in milliseconds, or 0 when unknown. */
    public final long duration;

    public TrackData(Bundle data) {
        id = data.getString("id", "");
        url = data.getString("url");
        title = data.getString("title", "");
        artist = data.getString("artist", "");
        album = data.getString("album", "");
        artwork = data.getString("artwork", "");
        duration = (long) (data.getDouble("duration", 0) * 1000);
    }
}
