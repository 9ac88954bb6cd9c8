// Stand-in for the stream extractor library: how a stream is delivered.
package Y7;

public enum d_2 {
    PROGRESSIVE_HTTP,
    DASH,
    HLS
}
