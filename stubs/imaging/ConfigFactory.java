// Stand-in for the image pipeline library: makes its configuration and image source.
package imaging;

import android.content.Context;

import sources.ImageSource;

public final class ConfigFactory {
    private final ImageConfig config = new ImageConfig();

    private ConfigFactory() {}

    public static ConfigFactory create() {
        return new ConfigFactory();
    }

    public ImageConfig config() {
        return config;
    }

    public ImageSource imageSource(Context context) {
        return new ImageSource(context);
    }
}
