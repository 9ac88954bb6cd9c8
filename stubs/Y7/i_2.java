// Stand-in for the stream extractor library: reads a video's audio streams and length out of its
// watch page, fetched through the registered downloader.
package Y7;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class i_2 {
    private final String url;
    private JSONObject player;

    public i_2(String url) {
        this.url = url;
    }

    /** Fetches the watch page and reads the player response embedded in it. */
    public void b() throws IOException, A7.d_2 {
        player = embeddedJson(z7.a_2.fetch(url), "ytInitialPlayerResponse");
    }

    /** Reads the JSON object assigned to a variable in a page's script. */
    public static JSONObject embeddedJson(String page, String variable) throws A7.d_2 {
        int start = page.indexOf(variable);
        int brace = start < 0 ? -1 : page.indexOf('{', start);
        if (brace < 0) throw new A7.d_2("No " + variable + " in page");
        try {
            return (JSONObject) new JSONTokener(page.substring(brace)).nextValue();
        } catch (JSONException | ClassCastException error) {
            throw new A7.d_2("Unreadable " + variable);
        }
    }

    /** Every audio stream the page lists. */
    public List<a_2> n() throws A7.d_2 {
        if (player == null) throw new A7.d_2("Page not fetched");
        List<a_2> audios = new ArrayList<>();
        JSONObject streaming = player.optJSONObject("streamingData");
        JSONArray formats = streaming == null ? null : streaming.optJSONArray("adaptiveFormats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            String mime = format == null ? "" : format.optString("mimeType");
            if (!mime.startsWith("audio/")) continue;
            audios.add(new a_2(format.optString("url", null), x7.i_2.fromMime(mime),
                    format.optInt("averageBitrate", format.optInt("bitrate"))));
        }
        return audios;
    }

    /** Length in milliseconds. */
    public long o() throws A7.d_2 {
        if (player == null) throw new A7.d_2("Page not fetched");
        JSONObject details = player.optJSONObject("videoDetails");
        return details == null ? 0 : details.optLong("lengthSeconds") * 1000;
    }
}
