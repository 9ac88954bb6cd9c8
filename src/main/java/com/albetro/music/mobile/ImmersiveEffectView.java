/*
 * WebView that runs an HTML effect page served from bundled assets through intercepted requests on
 * the appassets host. Once that page finishes loading, it opens a message channel, hands one port
 * to the page and waits for "ready". It then sends layout, lifecycle and the stored track
 * snapshot, and later "painted" or "fault" messages are forwarded to React as
 * topImmersiveEffectState events. The session state (port, ready, recovering, backend, sequence)
 * is cleared by resetSession on every effect change, renderer exit, send failure and release. A
 * first-frame timeout runs alongside, and control messages are dropped until the page reports
 * ready.
 */
package com.albetro.music.mobile;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;

import org.json.JSONObject;

final class ImmersiveEffectView extends WebView {
  private final ThemedReactContext reactContext;
  /**
   * Computed once in the constructor and reported to the page in every lifecycle message.
   */
  private final boolean lowPower;
  /**
   * Held in a field so removeCallbacks can cancel the same instance that postDelayed scheduled.
   */
  private final Runnable timeoutRunnable = this::onFirstFrameTimeout;
  private WebMessagePort port;
  /**
   * Incremented before each outgoing message and reset to 0 per session, so the first message
   * after a reset carries 1.
   */
  private int sequence;
  /**
   * Kept so the latest snapshot can be replayed when the page becomes ready.
   */
  private String trackState;
  /**
   * Volatile because shouldInterceptRequest, which reads these two, runs off the UI thread.
   */
  private volatile String artworkUrl;
  private volatile boolean externalBackground;
  private boolean reducedMotion;
  private boolean active;
  /**
   * Set once the renderer has exited and never cleared, so release then skips stopLoading.
   */
  private boolean renderGone;
  private boolean ready;
  private boolean recovering;
  private String effectId;
  private String backend;

  ImmersiveEffectView(ThemedReactContext context) {
    super(context);
    reactContext = context;
    lowPower = isLowPowerDevice(context);
    setBackgroundColor(Color.TRANSPARENT);
    getSettings().setJavaScriptEnabled(true);
    // Local file and content access stay off; pages get their files only through resolveRequest.
    getSettings().setAllowFileAccess(false);
    getSettings().setAllowContentAccess(false);
    getSettings().setDomStorageEnabled(true);
    getSettings().setMediaPlaybackRequiresUserGesture(true);
    setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR
            && message.sourceId().startsWith("https://appassets.androidplatform.net/effects/")) {
          Log.w("ImmersiveEffects",
                  effectId
                      + " script error at "
                  + message.lineNumber()
                      + ": "
                  + message.message());
        }
        // Returning true marks every console message as handled, so only the script errors logged
        // above are reported.
        return true;
      }
    });
    setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return resolveRequest(request.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels navigation: main-frame navigations are always blocked here, and
        // subframes only when isAllowedUrl rejects them.
        return request.isForMainFrame() || !isAllowedUrl(request.getUrl());
      }
      @SuppressWarnings("deprecation")
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, String location) {
        return resolveRequest(Uri.parse(location));
      }
      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String location) {
        // The older String overload has no main-frame test and blocks only URLs that isAllowedUrl
        // rejects.
        return !isAllowedUrl(Uri.parse(location));
      }
      @Override public void onPageFinished(WebView view, String location) {
        // Only the effect page itself opens a channel, and only when none exists, so other loads
        // finishing do not replace the port.
        if (port == null && location.equals(effectUrl())) setupMessagePort();
      }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        renderGone = true;
        removeCallbacks(timeoutRunnable);
        resetSession();
        sendState("fault", "视效渲染进程已退出");
        // Returning true tells WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true;
      }
    });
  }
  private String effectUrl() {
    return "https://appassets.androidplatform.net/effects/" + effectId + "/index.html";
  }
  private static WebResourceResponse notFoundResponse() {
    return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }
  private void onFirstFrameTimeout() {
    Log.w(
      "ImmersiveEffects",
      effectId
        + " first-frame timeout: port="
        + (port != null)
        + " ready="
        + ready
        + " backend="
        + backend
        + " size="
        + getWidth()
        + "x"
        + getHeight()
        + " hardwareAccelerated="
        + isHardwareAccelerated()
    );
    // Only "folia" gets a single recovery attempt, and only after ready. A second timeout while
    // recovering, or any timeout for other effects, reports a fault.
    if ("folia".equals(effectId) && ready && !recovering) {
      recovering = true;
      sendControlMessage("control", "recover", "{}");
      postDelayed(timeoutRunnable, 12000);
    } else {
      sendState("fault", "视效引擎未能启动");
    }
  }
  private void setupMessagePort() {
    // Closes any previous port and zeroes the sequence before the new channel replaces it.
    resetSession();
    var ports = createWebMessageChannel();
    port = ports[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort source, WebMessage message) {
        // Messages arriving on a port that has since been replaced or reset are ignored.
        if (port != source) return;
        try {
          var payload = new JSONObject(message.getData());
          var type = payload.optString("type");
          // "ready" is accepted once per session; "painted" and "recovering" count only after it,
          // while "fault" is accepted at any time.
          if ("ready".equals(type) && !ready) {
            ready = true;
            backend = payload.optString("webgl");
            Log.d(
              "ImmersiveEffects",
              effectId
                + " connected "
                + backend
                + " hardwareAccelerated="
                + isHardwareAccelerated()
            );
            if ("folia".equals(effectId)) {
              removeCallbacks(timeoutRunnable);
              // Folia's first-frame deadline is restarted from ready: 16 s on low-power devices,
              // otherwise 45 s, replacing the 30 s set by setEffect.
              postDelayed(timeoutRunnable, lowPower ? 16000 : 45000);
            }
            sendLayout();
            sendLifecycle();
            // Replays the snapshot that setTrackState stored before the page was ready.
            if (trackState != null) sendControlMessage("control", "snapshot", trackState);
          } else if ("painted".equals(type) && ready) {
            // The first painted frame ends the timeout; the state event reports either
            // "compatibility" or the WebGL backend named in ready.
            removeCallbacks(timeoutRunnable);
            if (payload.has("mode")) Log.d(
              "ImmersiveEffects",
              effectId
                + " painted "
                + payload.optString("mode")
                + " quality="
                + payload.optString("quality")
                + " compatibility="
                + payload.optBoolean("compatibility")
            );
            if (payload.has("viewport")) Log.d(
              "ImmersiveEffects",
              effectId
                + " viewport "
                + payload.optString("viewport")
                + " buffer "
                + payload.optString("buffer")
            );
            sendState("ready", payload.optBoolean("compatibility") ? "compatibility" : backend);
          } else if ("recovering".equals(type) && ready) {
            recovering = true;
            Log.w("ImmersiveEffects", "Folia recovery: " + payload.optString("code"));
            removeCallbacks(timeoutRunnable);
            postDelayed(timeoutRunnable, 12000);
          } else if ("fault".equals(type)) {
            removeCallbacks(timeoutRunnable);
            sendState(type, payload.optString("code", "视效渲染失败"));
          }
        } catch (Exception ignored) {
        }
      }
    });
    // The second port is transferred to the page, and delivery is limited to pages on the
    // appassets origin.
    postWebMessage(
        new WebMessage("music-wallpaper-port", new WebMessagePort[] { ports[1] }),
        Uri.parse("https://appassets.androidplatform.net"));
  }
  private void sendState(String state, String detail) {
    Log.d("ImmersiveEffects", effectId + " " + state + " " + detail);
    var event = Arguments.createMap();
    event.putString("state", state);
    event.putString("detail", detail);
    // Delivers the event to React under this view's id.
    reactContext.getJSModule(RCTEventEmitter.class)
        .receiveEvent(getId(), "topImmersiveEffectState", event);
  }
  private void sendControlMessage(String stream, String type, String payload) {
    // Silently dropped before ready or without a port, which covers layout and lifecycle calls
    // made early.
    if (!ready || port == null) return;
    // payload is inserted as raw text, so callers must pass valid JSON.
    var envelope = "{\"schemaVersion\":1,\"stream\":\"" + stream
        + "\",\"type\":\"" + type
        + "\",\"sequence\":" + ++sequence
        + ",\"payload\":" + payload + "}";
    try {
      port.postMessage(new WebMessage(envelope));
    } catch (IllegalStateException error) {
      resetSession();
      Log.w("ImmersiveEffects", "Could not send " + type + " to " + effectId, error);
      sendState("fault", "视效引擎连接已关闭");
    }
  }
  private void sendLayout() {
    // Converts pixels to CSS pixels: 1080 × 2200 px at density 2.75 gives 393 × 800. Then x =
    // min(44, 32) = 32 and y = min(72, 100) = 72, leaving a 329 × 656 lyric rectangle.
    var scale = getResources().getDisplayMetrics().density;
    var width = Math.max(1, Math.round(getWidth() / scale));
    var height = Math.max(1, Math.round(getHeight() / scale));
    var x = Math.min(44, width / 12);
    var y = Math.min(72, height / 8);
    sendControlMessage(
        "control",
        "layout",
        "{\"widthCssPx\":" + width + ",\"heightCssPx\":" + height
            + ",\"lyricSafeRect\":{\"x\":" + x + ",\"y\":" + y
            + ",\"width\":" + (width - x * 2)
            + ",\"height\":" + (height - y * 2) + "}}");
  }
  private void sendLifecycle() {
    var renderMode = active ? "active" : "ambient";
    sendControlMessage(
      "control",
      "lifecycle",
      "{\"renderMode\":\""
        + renderMode
        + "\",\"reducedMotion\":"
        + reducedMotion
        + ",\"lowPower\":"
        + lowPower
        + "}"
    );
  }

  /**
   * Treats the device as low power if any one check holds: low RAM, car UI mode, the automotive
   * feature, or one specific package being installed.
   */
  private static boolean isLowPowerDevice(ThemedReactContext context) {
    var activityManager = context.getSystemService(ActivityManager.class);
    var uiModeManager = context.getSystemService(UiModeManager.class);
    var packageManager = context.getPackageManager();
    if (activityManager != null && activityManager.isLowRamDevice()) return true;
    if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) return true;
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) return true;
    try {
      packageManager.getApplicationInfo("com.geely.mediacenterservice", 0);
      return true;
    } catch (PackageManager.NameNotFoundException unavailable) {
      return false;
    }
  }

  private WebResourceResponse resolveRequest(Uri location) {
    var path = location.getPath();
    // While externalBackground is set, external https requests return null, so WebView fetches
    // them itself.
    if (externalBackground
        && "https".equals(location.getScheme())
        && !"appassets.androidplatform.net".equals(location.getHost())) {
      return null;
    }
    if (!"https".equals(location.getScheme())
        || !"appassets.androidplatform.net".equals(location.getHost())
        || path == null
        || path.contains("..")) {
      return notFoundResponse();
    }
    if (path.startsWith("/music-wallpaper-media/artwork/"))
      return loadArtwork();
    // Serves only files under /effects/ and refuses any that end in .lxenc.
    if (!path.startsWith("/effects/") || path.endsWith(".lxenc"))
      return notFoundResponse();
    try {
      String contentType;
      // Script, style and font types are set explicitly; other types are guessed from the file
      // name, with octet-stream as the fallback.
      if (path.endsWith(".js") || path.endsWith(".mjs"))
        contentType = "text/javascript";
      else if (path.endsWith(".css"))
        contentType = "text/css";
      else if (path.endsWith(".woff2"))
        contentType = "font/woff2";
      else
        contentType = URLConnection.guessContentTypeFromName(path);
      return new WebResourceResponse(
          contentType != null ? contentType : "application/octet-stream",
          null,
          ProtectedAssetLoader.openAsset(getContext(), "immersive" + path));
    } catch (Exception ignored) {
      return notFoundResponse();
    }
  }

  /**
   * Decides which navigations may proceed: https only, app-host URLs only under /effects/, and
   * other hosts only while externalBackground is set.
   */
  private boolean isAllowedUrl(Uri location) {
    if (!"https".equals(location.getScheme())) return false;
    if ("appassets.androidplatform.net".equals(location.getHost()))
      return location.toString().startsWith("https://appassets.androidplatform.net/effects/");
    return externalBackground;
  }

  private void resetSession() {
    ready = false;
    recovering = false;
    backend = null;
    sequence = 0;
    if (port != null) {
      try {
        // Closing an already closed port throws IllegalStateException, which is ignored; port is
        // cleared either way.
        port.close();
      } catch (IllegalStateException ignored) {
      }
    }
    port = null;
  }
  private WebResourceResponse loadArtwork() {
    // Read once into a local, so a concurrent setArtworkUrl cannot change the source halfway
    // through a request.
    var source = artworkUrl;
    if (source == null || source.isEmpty()) return notFoundResponse();
    try {
      var location = Uri.parse(source);
      var scheme = location.getScheme();
      InputStream input;
      if ("file".equals(scheme) || "content".equals(scheme)) {
        input = getContext().getContentResolver().openInputStream(location);
      } else if ("https".equals(scheme) || "http".equals(scheme)) {
        var connection = new URL(source).openConnection();
        // Connecting and reading each time out after 3.5 s.
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(3500);
        // 6_291_456 bytes is 6 MiB. A server that reports no length returns -1 and passes this
        // check, leaving the per-chunk check below to enforce the limit.
        if (connection.getContentLength() > 6_291_456) {
          ((HttpURLConnection) connection).disconnect();
          return notFoundResponse();
        }
        input = connection.getInputStream();
      } else {
        return notFoundResponse();
      }
      if (input == null) return notFoundResponse();
      try (input; var output = new ByteArrayOutputStream()) {
        var buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Stops once the running total would exceed 6 MiB; try-with-resources still closes the
          // input.
          if (output.size() + read > 6_291_456) return notFoundResponse();
          output.write(buffer, 0, read);
        }
        // The whole image is buffered in memory and always labelled image/jpeg, whatever its real
        // format.
        return new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(output.toByteArray()));
      }
    } catch (Exception ignored) {
      return notFoundResponse();
    }
  }
  /**
   * Spectrum frames go out only while active and without reduced motion.
   */
  void sendSpectrum(String spectrum) {
    if (!active || reducedMotion) return;
    sendControlMessage("spectrum", "spectrum", spectrum);
  }
  void sendPointer(String phase, double x, double y) {
    // Only "mineradio" receives pointer input. Coordinates must be normalized to 0–1 inclusive, so
    // x = 1.2 is dropped, and the negated form also rejects NaN.
    if (reducedMotion || !"mineradio".equals(effectId) || !(x >= 0 && x <= 1 && y >= 0 && y <= 1)) return;
    if (!"start".equals(phase) && !"move".equals(phase) && !"end".equals(phase)
        && !"cancel".equals(phase)) return;
    sendControlMessage(
        "control",
        "pointer",
        "{\"phase\":\"" + phase + "\",\"x\":" + x + ",\"y\":" + y + "}");
  }
  /**
   * Both setters resend lifecycle, which takes effect only once the page is ready.
   */
  void setActive(boolean value) { active = value; sendLifecycle(); }
  void setArtworkUrl(String value) { artworkUrl = value; }
  /**
   * Affects later requests and navigations only, not responses already served.
   */
  void setExternalBackground(boolean value) { externalBackground = value; }
  void setReducedMotion(boolean value) { reducedMotion = value; sendLifecycle(); }
  /**
   * Ignores null, the current id and any id other than the two supported. A new id resets the
   * session, arms a 30 s first-frame timeout and loads the page, whose onPageFinished then opens
   * the channel.
   */
  void setEffect(String value) {
    if (value == null || value.equals(effectId)
        || !"folia".equals(value) && !"mineradio".equals(value)) {
      return;
    }
    effectId = value;
    resetSession();
    removeCallbacks(timeoutRunnable);
    postDelayed(timeoutRunnable, 30000);
    var version = WebView.getCurrentWebViewPackage();
    Log.d("ImmersiveEffects",
        effectId
            + " WebView "
            + (version == null ? "unknown" : version.packageName + " " + version.versionName)
            + " model=" + Build.MODEL);
    loadUrl(effectUrl());
  }
  void setTrackState(String value) {
    // Logs only the first non-null state. A null value clears the stored snapshot without sending
    // anything.
    if (trackState == null && value != null) Log.d("ImmersiveEffects", "Received track state, " + value.length() + " characters");
    trackState = value;
    if (value != null) sendControlMessage("control", "snapshot", value);
  }
  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // Dropped before ready; the ready handler sends layout again.
    sendLayout();
  }
  void release() {
    removeCallbacks(timeoutRunnable);
    resetSession();
    // stopLoading is skipped after the renderer has gone; destroy runs last, and the view cannot
    // be used afterwards.
    if (!renderGone) stopLoading();
    destroy();
  }
}
