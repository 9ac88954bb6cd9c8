/*
 * Drives MiniPlayerModule, taken from EffectsReactPackage, and inspects the floating island it
 * adds through the shadowed WindowManager. showIsland sets a track, marks the player active and
 * the media ready, then idles the main looper so that posted window work runs. The tests then read
 * the single window's header and its controls row. A JS call listener on the React context
 * collects the action of each onMiniPlayerAction event, so clicks on the controls are checked as
 * plain strings in order.
 */
package com.albetro.music.mobile.miniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.ui.effects.EffectsReactPackage;

import com.albetro.music.mobile.MainActivity;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private ReactApplicationContext context;

    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        context = new ReactApplicationContext(app);
        // Only calls whose first argument is the onMiniPlayerAction event name are recorded, each
        // as its action string.
        context.setJSCallListener((module, method, args) -> {
            if ("onMiniPlayerAction".equals(args[0])) actions.add(((ReadableMap) args[1]).getString("action"));
        });
    }

    private MiniPlayerModule module() {
        // Each call creates a fresh module; the drag test relies on this to show that the island's
        // position outlives the module that set it.
        for (Object module : new EffectsReactPackage().createNativeModules(context)) {
            if (module instanceof MiniPlayerModule) return (MiniPlayerModule) module;
        }
        throw new AssertionError("MiniPlayer not registered");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ViewGroup island() {
        List<View> views = windows();
        // Requiring exactly one overlay window also catches a duplicate island.
        assertEquals(1, views.size());
        return (ViewGroup) views.get(0);
    }

    private MiniPlayerModule showIsland(String title) {
        MiniPlayerModule module = module();
        module.setTrackInfo(title, "Singer", "");
        module.setActiveState(true, true);
        module.setMediaReady(true);
        idle();
        return module;
    }

    @Test
    public void islandShowsTheTrackAndHidesOnEmptyTitleServiceOrRevokedPermission() {
        MiniPlayerModule module = showIsland("Song");
        // Child 1 of the header holds the title and artist text views, in that order.
        ViewGroup text = (ViewGroup) ((ViewGroup) island().getChildAt(0)).getChildAt(1);
        assertEquals("Song", ((TextView) text.getChildAt(0)).getText().toString());
        assertEquals("Singer", ((TextView) text.getChildAt(1)).getText().toString());

        // An empty title removes the island, and setting a title again brings it back.
        module.setTrackInfo("", "Singer", "");
        idle();
        assertTrue(windows().isEmpty());
        module.setTrackInfo("Song", "Singer", "");
        idle();
        assertEquals(1, windows().size());

        // While a MiniPlayerService instance exists the island is hidden; destroying the service
        // shows it again.
        ServiceController<MiniPlayerService> service = Robolectric.buildService(MiniPlayerService.class).create();
        idle();
        assertTrue(windows().isEmpty());
        service.destroy();
        idle();
        assertEquals(1, windows().size());

        ShadowSettings.setCanDrawOverlays(false);
        // The permission is checked again on host resume, and once it is revoked the island is
        // removed.
        module.onHostResume();
        idle();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void headerExpandsControlsThatEmitActionsAndOpenStartsThePlayer() {
        showIsland("Song");
        ViewGroup header = (ViewGroup) island().getChildAt(0);
        ViewGroup controls = (ViewGroup) island().getChildAt(1);
        // Controls start hidden, and a click on the header makes them visible.
        assertEquals(View.GONE, controls.getVisibility());
        header.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Clicking the controls in child order emits previous, playPause and next.
        for (int i = 0; i < controls.getChildCount(); i++) controls.getChildAt(i).performClick();
        assertEquals(List.of("previous", "playPause", "next"), actions);

        // Header child 2 starts MainActivity with the player-open URI as the intent's data.
        header.getChildAt(2).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("lxmusic://player/open", started.getDataString());
    }

    @Test
    public void dragMovesTheWindowAndANewIslandReadsTheAnchorBack() {
        showIsland("Song");
        View header = ((ViewGroup) island().getChildAt(0));
        int startX = ((WindowManager.LayoutParams) island().getLayoutParams()).x;
        long now = SystemClock.uptimeMillis();
        // A press at (100, 100), a move to (60, 400) and a release drag the island; only x is
        // asserted to change, and y is kept for the later comparison.
        header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 400, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 400, 0));
        int movedX = ((WindowManager.LayoutParams) island().getLayoutParams()).x;
        int movedY = ((WindowManager.LayoutParams) island().getLayoutParams()).y;
        assertNotEquals(startX, movedX);

        module().setActiveState(false, false);
        idle();
        // Only the second module's island is up now.
        for (View view : new ArrayList<>(windows())) ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(view);
        // An island from yet another module opens at the dragged x and y, so the anchor is read
        // back rather than reset.
        showIsland("Song");
        assertEquals(movedX, ((WindowManager.LayoutParams) island().getLayoutParams()).x);
        assertEquals(movedY, ((WindowManager.LayoutParams) island().getLayoutParams()).y);
    }
}
