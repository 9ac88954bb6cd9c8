// Stand-in for the navigation library's screen factory type.
package views;

import android.app.Activity;

import com.reactnativenavigation.react.ReactView;

public interface ViewFactory {
    ReactView createScreen(Activity context, String name, String id);
}
