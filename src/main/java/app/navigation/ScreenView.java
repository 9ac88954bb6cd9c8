package app.navigation;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.reactnativenavigation.react.ReactView;

/**
 * Passes host, name and id unchanged to the superclass constructor.
 */
public class ScreenView extends ReactView {

	public ScreenView(Context context, ReactInstanceManager host, String name, String id) {
		super(context, host, name, id);
	}
}
