// Stand-in for the stream extractor library: the downloader's response.
package z7;

import java.util.List;
import java.util.Map;

public class e_2 {
    final int status;
    final String body;

    public e_2(int status, String message, Map<String, List<String>> headers, String body, String latestUrl) {
        this.status = status;
        this.body = body;
    }
}
