// Stand-in for the startup initializer library (a development-time inspector). Plain: it does
// nothing here.
package startup;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public final class StartupInitializer {
    private StartupInitializer() {}

    public static void initialize(Context context, ReactInstanceManager reactInstanceManager) {}
}
