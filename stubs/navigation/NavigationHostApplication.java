// Stand-in for the navigation library's application base: it gives the React Native host.
package navigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class NavigationHostApplication extends Application {
    public abstract ReactNativeHost getReactNativeHost();
}
