// Stand-in for the stream extractor library: an audio container format.
package x7;

public enum i_2 {
    M4A,
    WEBMA,
    OTHER;

    public static i_2 fromMime(String mime) {
        return mime.startsWith("audio/mp4") ? M4A : mime.startsWith("audio/webm") ? WEBMA : OTHER;
    }
}
