// Stand-in for the stream extractor library: one audio stream of a video.
package Y7;

public class a_2 {
    private final String url;
    private final x7.i_2 format;
    private final int bitrate;

    a_2(String url, x7.i_2 format, int bitrate) {
        this.url = url;
        this.format = format;
        this.bitrate = bitrate;
    }

    /** Whether the content is a direct URL. */
    public boolean f() { return url != null; }

    public d_2 d() { return d_2.PROGRESSIVE_HTTP; }

    /** The stream URL. */
    public String c() { return url; }

    /** The container format. */
    public x7.i_2 e() { return format; }

    /** The average bitrate. */
    public int g() { return bitrate; }
}
