// Stand-in for the image pipeline library: the pipeline's configuration.
package imaging;

import fetching.NetworkFetcher;

public final class ImageConfig {
    private final NetworkFetcher networkFetcher = new NetworkFetcher();

    public NetworkFetcher networkFetcher() {
        return networkFetcher;
    }
}
