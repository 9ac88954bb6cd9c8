// Stand-in for the image pipeline library: decodes images for one context (plain here).
package sources;

import android.content.Context;

public class ImageSource {
    private final Context context;

    public ImageSource(Context context) {
        this.context = context;
    }
}
