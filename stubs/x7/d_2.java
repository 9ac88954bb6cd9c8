// Stand-in for the stream extractor library: one item of a result page.
package x7;

public class d_2 {
    private final String url;

    public d_2(String url) {
        this.url = url;
    }

    /** The item's URL. */
    public String e() { return url; }
}
