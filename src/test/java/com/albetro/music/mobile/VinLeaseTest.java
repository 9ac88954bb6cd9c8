/*
 * Exercises VIN activation leasing through the app's React host. It uses a test key store provider
 * and a proxy selector that records each connection URI and points it at a closed local port, so
 * every activation host call fails. A fresh install must still report a three-day trial with an
 * active lease. Running the main looper past those days must end the lease and stop the mini
 * player and immersive lyrics services.
 */
package com.albetro.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.albetro.music.mobile.miniplayer.MiniPlayerService;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VinLeaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the proxy selector in order, so index 0 is the first host the module tried to
     * reach.
     */
    private final List<URI> connections = new ArrayList<>();
    private ProxySelector previous;
    private ReactInstanceManager manager;
    private VinActivationModule vin;

    @Before
    public void createModules() {
        // The device key store, and every connection sent to a closed port on this machine.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                connections.add(uri);
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
        manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        vin = (VinActivationModule) manager.getNativeModule("VinActivation");
    }

    @After
    public void restore() {
        // The default selector is process-wide, so leaving the recording one in place would affect
        // later tests.
        ProxySelector.setDefault(previous);
    }

    private static RecordingPromise call(Consumer<RecordingPromise> method) throws InterruptedException {
        return RecordingPromise.settle(method);
    }

    @Test
    public void aFreshInstallRunsTheTrialWhileTheActivationHostRefuses() throws Exception {
        // The lease is already active before any status call is made.
        assertTrue(VinActivationModule.hasActiveLease());
        ReadableMap status = (ReadableMap) call(p -> vin.request("status", null, null, p)).value;
        assertEquals("trial", status.getString("state"));
        // trialEnds is in epoch seconds, and dividing the gap by 86400 gives days. The window
        // (2.99, 3.0] allows about 14 minutes (0.01 day is 864 s) between the start of the trial
        // and this check.
        double days = (status.getDouble("trialEnds") - System.currentTimeMillis() / 1000.0) / 86400.0;
        assertTrue(String.valueOf(days), days > 2.99 && days <= 3.0);
        // Status did try the activation host, and the trial is still reported even though that
        // host could not be reached.
        assertEquals("license.example", connections.get(0).getHost());

        assertEquals("manual_vin_invalid", ((ReadableMap) call(p -> vin.request("bind_manual", "bad code", "LB3762HS8NA000417", p)).value).getString("state"));
        assertEquals("unavailable", ((ReadableMap) call(p -> vin.request("sell", null, null, p)).value).getString("state"));
        // After the refused bind and the unavailable sell, readVin still gives the VIN string used
        // above.
        assertEquals("LB3762HS8NA000417", VinResolver.readVin(app));
    }

    @Test
    public void theLeaseLapsingStopsTheMiniPlayerAndTheScreensaver() {
        // The app comes to the front, which keeps the lease's expiry in view; three days on, the
        // trial lapses.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper through three days and a minute is what lets the lapse take
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3).plusMinutes(1));
        assertFalse(VinActivationModule.hasActiveLease());
        List<String> stopped = new ArrayList<>();
        // Drains each stop request that the shadow application recorded, keeping the component
        // class names.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(intent.getComponent().getClassName());
        assertTrue(stopped.toString(), stopped.contains(MiniPlayerService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(ImmersiveLyricsService.class.getName()));
    }
}
