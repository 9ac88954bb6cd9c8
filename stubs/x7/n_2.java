// Stand-in for the stream extractor library: its list of services, of which only YouTube is used.
package x7;

import java.util.List;

public final class n_2 {
    public static final Service a = new Service();

    private n_2() {}

    public static final class Service {
        /** The extractor for the stream at this URL. */
        public Y7.i_2 h(String url) {
            return new Y7.i_2(url);
        }

        /** The search extractor for a query and its content filters. */
        public F7.a_2 d(String query, List<String> contentFilters, String sortFilter) {
            return new F7.a_2(query);
        }

        /** The link handler that turns stream URLs into video ids. */
        public LinkHandler i() {
            return new LinkHandler();
        }
    }

    public static final class LinkHandler {
        /** The v= parameter of a watch URL, or "" when it has none. */
        public String f(String url) {
            android.net.Uri uri = android.net.Uri.parse(url);
            String id = uri.getQueryParameter("v");
            return id != null ? id : "";
        }
    }
}
