package app.navigation;

import android.app.Activity;

import com.facebook.react.A_2;

import views.ViewFactory;

public class ScreenFactory implements ViewFactory {

	protected A_2 host;

	public ScreenFactory(A_2 host) {
		this.host = host;
	}

	/**
	 * Each call makes a new ScreenView sharing the host given at construction.
	 */
	@Override
	public ScreenView createScreen(Activity context, String name, String id) {
		return new ScreenView(context, host, name, id);
	}
}
