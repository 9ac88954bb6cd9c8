/*
 * Implements ViewFactory by wrapping the activity, name and id in a ScreenView bound to the React
 * instance manager given at construction.
 */
package app.navigation;

import android.app.Activity;

import com.facebook.react.ReactInstanceManager;

import views.ViewFactory;

public class ScreenFactory implements ViewFactory {

	protected ReactInstanceManager host;

	public ScreenFactory(ReactInstanceManager host) {
		this.host = host;
	}

	@Override
	public ScreenView createScreen(Activity context, String name, String id) {
		return new ScreenView(context, host, name, id);
	}
}
