// Stand-in for the stream extractor library: the downloader every page is fetched through.
package z7;

import java.io.IOException;

public abstract class a_2 {
    public abstract e_2 a(b_2 request) throws IOException;

    /** Fetches a page with GET and returns its body; anything but a 2xx status fails. */
    public static String fetch(String url) throws IOException, A7.d_2 {
        a_2 downloader = x7.k_2.downloader;
        if (downloader == null) throw new A7.d_2("No downloader registered");
        e_2 response = downloader.a(new b_2("GET", url, java.util.Collections.emptyMap(), null));
        if (response.status < 200 || response.status >= 300) throw new IOException("HTTP " + response.status + " for " + url);
        return response.body;
    }
}
