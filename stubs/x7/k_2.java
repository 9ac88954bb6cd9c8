// Stand-in for the stream extractor library: its entry point, which keeps the downloader.
package x7;

public final class k_2 {
    public static volatile z7.a_2 downloader;

    private k_2() {}

    /** Registers the downloader that every page is fetched through. */
    public static void d(z7.a_2 registered) {
        downloader = registered;
    }
}
