/*
 * Drives the immersive effects view manager through React props and commands under Robolectric,
 * and reads the WebView back through its shadow. Props choose and load a scene page.
 * onPageFinished then opens a port pair, and the view sends nothing until the page side posts
 * ready; after that, the pending snapshot and the forwarded commands arrive as JSON on port 0. The
 * second test checks which requests the view's WebViewClient answers with a 404.
 */
package com.albetro.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveEffectsTest {
    private static final String FOLIA = "https://appassets.androidplatform.net/effects/folia/index.html";
    private ViewManager<ImmersiveEffectView> effects;
    private ImmersiveEffectView view;
    private ShadowWebView web;

    /**
     * shadowOf(view) yields a ShadowWebView, so the created view is a WebView whose loads, client
     * and message ports can be inspected.
     */
    @Before
    public void createView() {
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        effects = manager.getViewManager("ImmersiveEffectsView");
        view = effects.createView(manager.createThemedContext(RuntimeEnvironment.getApplication()));
        web = shadowOf(view);
    }

    @Test
    public void sceneLoadsItsPageAndASnapshotWaitsForTheReadyPage() {
        effects.updateProperties(view, JavaOnlyMap.of("scene", "aurora"));
        // A scene prop alone, with no active flag, must leave nothing loaded.
        assertNull(web.getLastLoadedUrl());
        effects.updateProperties(view, JavaOnlyMap.of("scene", "folia", "active", true, "snapshot", "{\"title\":\"A\"}"));
        assertEquals(FOLIA, web.getLastLoadedUrl());

        web.getWebViewClient().onPageFinished(view, FOLIA);
        // Index 0's outgoing list holds what the view sent, and posting on index 1 plays the part
        // of the page.
        RoboWebMessagePort[] ports = web.getCreatedPorts().get(0);
        assertTrue(ports[0].getOutgoingMessages().isEmpty());
        ports[1].postMessage(new WebMessage("{\"type\":\"ready\",\"webgl\":\"webgl2\"}"));
        // Port messages are delivered on the main looper, so it is idled before the view can react
        // to ready.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = ports[0].getOutgoingMessages();
        assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).endsWith("\"type\":\"snapshot\",\"sequence\":3,\"payload\":{\"title\":\"A\"}}"));

        effects.receiveCommand(view, "spectrum", JavaOnlyArray.of("[0.5]"));
        effects.receiveCommand(view, "spectrum", JavaOnlyArray.of("[0.5]", "extra"));
        sent = ports[0].getOutgoingMessages();
        // Three messages were out by the snapshot check. The one-argument spectrum call adds the
        // fourth, and the call with an extra argument adds none.
        assertEquals(4, sent.size());
        assertTrue(sent.get(3).contains("\"stream\":\"spectrum\""));

        String mineradio = "https://appassets.androidplatform.net/effects/mineradio/index.html";
        effects.updateProperties(view, JavaOnlyMap.of("scene", "mineradio"));
        web.getWebViewClient().onPageFinished(view, mineradio);
        RoboWebMessagePort[] radio = web.getCreatedPorts().get(1);
        radio[1].postMessage(new WebMessage("{\"type\":\"ready\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        int before = radio[0].getOutgoingMessages().size();
        effects.receiveCommand(view, "pointer", JavaOnlyArray.of("move", 0.25));
        effects.receiveCommand(view, "pointer", JavaOnlyArray.of("move", 0.25, 0.75));
        sent = radio[0].getOutgoingMessages();
        // The two-argument pointer call is dropped, and the three-argument one becomes a single
        // message carrying phase, x and y.
        assertEquals(before + 1, sent.size());
        assertTrue(sent.get(before), sent.get(before).contains("\"payload\":{\"phase\":\"move\",\"x\":0.25,\"y\":0.75}"));
    }

    @Test
    public void requestsStayOnTheEffectAssets() throws Exception {
        WebViewClient client = web.getWebViewClient();
        WebResourceResponse other = client.shouldInterceptRequest(view, "https://cdn.example/x.js");
        // Returning a 404 rather than null stops the WebView from fetching the URL itself.
        assertEquals(404, other.getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(view, "https://appassets.androidplatform.net/effects/../secret").getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(view, "https://appassets.androidplatform.net/effects/folia/index.html.lxenc").getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(view, "http://appassets.androidplatform.net/effects/folia/app.js").getStatusCode());
        effects.updateProperties(view, JavaOnlyMap.of("externalBackground", true));
        // With externalBackground set, the client returns null, which lets the WebView load
        // outside URLs normally.
        assertNull(client.shouldInterceptRequest(view, "https://cdn.example/x.js"));
    }
}
