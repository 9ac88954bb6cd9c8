// Stand-in for the stream extractor library: a stream item of a search result page.
package Y7;

public class j_2 extends x7.d_2 {
    private final String name;
    private final String uploader;
    private final long duration;

    public j_2(String url, String name, String uploader, long duration) {
        super(url);
        this.name = name;
        this.uploader = uploader;
        this.duration = duration;
    }

    /** Length in milliseconds, or -1 when unknown. */
    public long g() { return duration; }

    public String b() { return name; }

    public String h() { return uploader; }
}
