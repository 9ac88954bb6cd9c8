// Stand-in for the stream extractor library: a request handed to the registered downloader.
package z7;

import java.util.List;
import java.util.Map;

public class b_2 {
    private final String method;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    public b_2(String method, String url, Map<String, List<String>> headers, byte[] body) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    /** The URL. */
    public String f() { return url; }

    /** The HTTP method. */
    public String d() { return method; }

    /** The request headers. */
    public Map<String, List<String>> c() { return headers; }

    /** The body to send, or null. */
    public byte[] a() { return body; }
}
