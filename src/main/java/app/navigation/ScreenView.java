package app.navigation;

import android.content.Context;

import com.facebook.react.A_2;
import com.reactnativenavigation.react.J_2;

/**
 * Passes holder, name and id unchanged to the superclass constructor.
 */
public class ScreenView extends J_2 {

	public ScreenView(Context context, A_2 holder, String name, String id) {
		super(context, holder, name, id);
	}
}
