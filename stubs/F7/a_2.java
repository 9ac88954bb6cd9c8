// Stand-in for the stream extractor library: reads the video items of a search result page,
// fetched through the registered downloader.
package F7;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class a_2 {
    private final String query;
    private final List<x7.d_2> items = new ArrayList<>();

    public a_2(String query) {
        this.query = query;
    }

    public void b() throws IOException, A7.d_2 {
        JSONObject data = Y7.i_2.embeddedJson(
                z7.a_2.fetch("https://www.youtube.com/results?search_query=" + Uri.encode(query)), "ytInitialData");
        items.clear();
        collect(data);
    }

    private void collect(Object node) {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collect(array.opt(i));
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONObject video = object.optJSONObject("videoRenderer");
            if (video != null) {
                items.add(new Y7.j_2("https://www.youtube.com/watch?v=" + video.optString("videoId"),
                        text(video.optJSONObject("title")), text(video.optJSONObject("ownerText")),
                        millis(text(video.optJSONObject("lengthText")))));
                return;
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) collect(object.opt(keys.next()));
        }
    }

    private static String text(JSONObject value) {
        if (value == null) return null;
        if (value.has("simpleText")) return value.optString("simpleText");
        JSONArray runs = value.optJSONArray("runs");
        JSONObject first = runs == null ? null : runs.optJSONObject(0);
        return first == null ? null : first.optString("text");
    }

    /** "3:45" or "1:02:03" in milliseconds; -1 when absent or unreadable. */
    private static long millis(String length) {
        if (length == null) return -1;
        long total = 0;
        for (String part : length.split(":")) {
            try {
                total = total * 60 + Long.parseLong(part.trim());
            } catch (NumberFormatException error) {
                return -1;
            }
        }
        return total * 1000;
    }

    /** The first result page. */
    public Page n() {
        return new Page(items);
    }

    public static final class Page {
        private final List<x7.d_2> items;

        Page(List<x7.d_2> items) {
            this.items = items;
        }

        public List<x7.d_2> a() { return items; }
    }
}
