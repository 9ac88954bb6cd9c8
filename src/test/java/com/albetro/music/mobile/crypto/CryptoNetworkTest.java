/*
 * Tests CryptoModule's network-facing methods with a proxy selector that counts each connection
 * attempt and sends it to a closed local port. The web account methods derive a user agent, join
 * stored cookies and compute TOTP codes. The request methods and ServiceHttpClient must refuse
 * disallowed hosts, ports, user info, schemes and paths before any attempt is counted, while
 * allowed shapes reach the closed port and fail with IOException.
 */
package com.albetro.music.mobile.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.albetro.music.mobile.RecordingPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Security;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoNetworkTest {
    /** Counts connection attempts and sends any to a closed port on this machine. */
    private static final AtomicInteger connections = new AtomicInteger();
    private ProxySelector previous;
    private ReactApplicationContext context;
    private CryptoModule module;

    @Before
    public void createModule() {
        previous = ProxySelector.getDefault();
        // The counter is static, so it is zeroed for each test.
        connections.set(0);
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                connections.incrementAndGet();
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = (CryptoModule) new CryptoReactPackage().createNativeModules(context).get(0);
    }

    @After
    public void restore() {
        // Puts back the process-wide default selector saved before the test.
        ProxySelector.setDefault(previous);
    }

    private RecordingPromise call(Consumer<RecordingPromise> method) throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        // Unlike RecordingPromise.settle, this runs the tasks queued on the main looper first, so
        // methods that settle from the main thread are not left waiting out the ten-second limit.
        shadowOf(Looper.getMainLooper()).idle();
        return promise.await();
    }

    @Test
    public void webAccountsGiveUserAgentCookiesAndTotp() throws Exception {
        // The user agent must not carry the "; wv" token that marks a WebView.
        assertFalse(String.valueOf(call(module::webMusicUserAgent).value).contains("; wv"));
        CookieManager.getInstance().setCookie("https://open.spotify.com/", "sp_dc=abc");
        CookieManager.getInstance().setCookie("https://accounts.spotify.com/", "sp_key=k");
        // Cookies set on two hosts come back as one string joined with "; ".
        assertEquals("sp_dc=abc; sp_key=k", call(p -> module.webMusicCookies("spotify", true, p)).value);
        assertEquals("WEB_ACCOUNT_COOKIES", call(p -> module.webMusicCookies("kg", true, p)).code);

        // With no saved secret, the code request rejects.
        assertEquals("WEB_ACCOUNT_TOKEN", call(p -> module.webMusicTotp("spotify", 59000, p)).code);
        // RFC 6238's SHA-1 secret "12345678901234567890" in Base32; at 59 s it gives 94287082.
        call(p -> module.saveMusicAccount("spotify", "{\"totpSecret\":\"GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ\"}", p));
        // The time argument is in milliseconds, and the resolved code is six digits: the low six
        // of the eight-digit reference value, since 94287082 mod 1000000 = 287082.
        assertEquals("287082", call(p -> module.webMusicTotp("spotify", 59000, p)).value);
    }

    @Test
    public void disallowedEndpointsAreRejectedBeforeAnyConnection() throws Exception {
        // Each URL breaks one rule: an unlisted host, a non-default port, user info, or plain
        // http.
        for (String url : new String[] {"https://evil.example/x", "https://open.spotify.com:8443/x", "https://u@open.spotify.com/x", "http://open.spotify.com/x"}) {
            assertEquals(url, "WEB_ACCOUNT_HTTP", call(p -> module.requestWebMusicAccount("spotify", "GET", JavaOnlyMap.of("url", url), p)).code);
        }
        assertEquals("WEB_ACCOUNT_HTTP", call(p -> module.requestWebMusicAccount("deezer", "GET", JavaOnlyMap.of("url", "https://deezer.com/"), p)).code);
        assertEquals("QQ_MUSIC_HTTP", call(p -> module.requestQQMusic("https://u.y.qq.com:444/cgi-bin/musicu.fcg", "{}", "c=1", p)).code);
        assertEquals("QISHUI_NETWORK", call(p -> module.requestQishui("https://evil.example/luna", null, new JavaOnlyMap(), p)).code);
        // A login code with an extra query parameter appended is refused.
        assertEquals("KUWO_AUTH", call(p -> module.finishKuwoLogin("code&extra=1", p)).code);
        assertEquals("YOUTUBE_AUDIO_UNAVAILABLE", call(p -> module.resolveYouTubeAudio("short", "", false, p)).code);
        // The id "short" and a cookie string holding CR LF are both refused.
        assertEquals("YOUTUBE_AUDIO_UNAVAILABLE", call(p -> module.resolveYouTubeAudio("dQw4w9WgXcQ", "SID=a\r\nX: y", false, p)).code);
        // A fresh module: YouTube work has two threads, and a third call while both wind down is
        // answered busy.
        CryptoModule search = (CryptoModule) new CryptoReactPackage().createNativeModules(context).get(0);
        assertEquals("YOUTUBE_MUSIC_SEARCH", call(p -> search.searchYouTubeMusic("  ", "", p)).code);
        // Zero attempts shows that every refusal above happened before any connection was opened.
        assertEquals(0, connections.get());
    }

    @Test
    public void serviceHostRulesAcceptOnlyTheirRequestShapes() throws Exception {
        JavaOnlyMap none = new JavaOnlyMap();
        String[] refused = {
            "https://open.douyin.com:8443/x", "https://user@open.douyin.com/x", "http://open.douyin.com/x",
            "https://api.qishui.com/luna/other", "https://beta-luna.douyin.com/luna/discover/other",
        };
        for (String url : refused) {
            assertThrows(url, IllegalArgumentException.class, () -> ServiceHttpClient.qishuiRequest(url, null, none));
        }
        // A vod-luna request is refused when given an extra X header.
        assertThrows(IllegalArgumentException.class, () -> ServiceHttpClient.qishuiRequest("https://vod-luna.douyin.com/v", null, JavaOnlyMap.of("X", "1")));
        // Both the musicu.fcg endpoint with these arguments and an unlisted c.y.qq.com path are
        // refused.
        assertThrows(IllegalArgumentException.class, () -> ServiceHttpClient.qqMusicRequest("https://u.y.qq.com/cgi-bin/musicu.fcg", null, ""));
        assertThrows(IllegalArgumentException.class, () -> ServiceHttpClient.qqMusicRequest("https://c.y.qq.com/other", null, ""));
        assertEquals(0, connections.get());
        // An allowed shape goes on to connect, here only to the closed port on this machine.
        assertThrows(IOException.class, () -> ServiceHttpClient.qishuiRequest("https://api.qishui.com/luna/search/track?q=a", null, none));
        assertThrows(IOException.class, () -> ServiceHttpClient.qqMusicRequest("https://c.y.qq.com/rsc/fcgi-bin/fcg_user_created_diss", null, ""));
        // There is one attempt per allowed request, and the closed port turns each one into an
        // IOException.
        assertEquals(2, connections.get());
    }

    @Test
    public void youTubeCookiesAndUrlsAreSanitized() throws Exception {
        assertEquals("SID=a; __Secure-3PAPISID=b",
                YouTubeAudioResolver.sanitizeCookies("SID=a; tracker=x; =y; PREF=; __Secure-3PAPISID=b"));
        assertThrows(IOException.class, () -> YouTubeAudioResolver.sanitizeCookies(null));
        assertThrows(IOException.class, () -> YouTubeAudioResolver.sanitizeCookies("SID=a\nb"));
        // 32769 characters is one past 32 KiB, so the limit is at most 32768.
        assertThrows(IOException.class, () -> YouTubeAudioResolver.sanitizeCookies("x".repeat(32769)));
        assertTrue(YouTubeAudioResolver.isAllowedUrl("https://rr1.googlevideo.com/videoplayback", true));
        // With true, only the media host passes and the watch page is refused.
        assertFalse(YouTubeAudioResolver.isAllowedUrl("https://www.youtube.com/watch", true));
        assertTrue(YouTubeAudioResolver.isAllowedUrl("https://music.youtube.com/watch", false));
        for (String url : new String[] {"https://www.youtube.com:443/", "http://www.youtube.com/", "https://u@youtube.com/",
                "https://youtube.com/#x", "https://evilyoutube.com/", "not a url"}) {
            // Each variant is refused: an explicit :443 even though it is the default HTTPS port,
            // http, user info, a fragment, a host ending in youtube.com without being a subdomain
            // of it, and text that is not a URL.
            assertFalse(url, YouTubeAudioResolver.isAllowedUrl(url, false));
        }
        // An empty string is not an error and still returns a value.
        assertNotNull(YouTubeAudioResolver.sanitizeCookies(""));
    }
}
