/*
 * Sends HTTPS requests for the app's music services and returns the outcome as a React Native map.
 * qishuiRequest and qqMusicRequest check the endpoint against per-service allowlists of scheme,
 * host, path, method and headers before handing off to sendRequest. loginKuwoWeixin runs a login
 * that may follow one checked redirect by hand. sendRequest fills the map with the status, the
 * bd-ticket-guard-server-data header and any 2xx body, and adds selected cookies and the Location
 * only for the two KUWO_* login URLs.
 */
package com.albetro.music.mobile.crypto;

import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

abstract class ServiceHttpClient {
  private static final String QISHUI_BETA_HOST = "beta-luna.douyin.com";

  private static final String QISHUI_BETA_MIX_PATH = "/luna/discover/mix";

  private static final String QISHUI_USER_AGENT = "LunaOpenSDK/1.0.10";

  private static final String QISHUI_VOD_LUNA_HOST = "vod-luna.douyin.com";

  private static final String QQMUSIC_USER_AGENT =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0.0.0 Safari/537.36";

  private static final String KUWO_LOGIN_HOST = "i.kuwo.cn";

  private static final String KUWO_LOGIN_PATH = "/US_NEW/kuwo/login_by_weixin_web";

  private static final String KUWO_WEB_HOST = "www.kuwo.cn";

  private static final String KUWO_CALLBACK_PATH = "/callback";

  private static final String KUWO_REFERER = "https://www.kuwo.cn/";

  private static final String KUWO_USER_AGENT =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0.0.0 Safari/537.36";

  /**
   * Authorization codes are limited to 1–256 URL-safe characters before they are placed in a query
   * string.
   */
  private static final Pattern KUWO_AUTH_CODE_PATTERN =
    Pattern.compile("[A-Za-z0-9_-]{1,256}");

  static WritableMap sendRequest(
    URL parsed,
    String body,
    ReadableMap headers,
    String userAgent
  ) throws IOException {
    ReadableMapKeySetIterator keys = headers.keySetIterator();

    // The cast needs an https URL, and each caller builds or checks for https before calling.
    HttpsURLConnection connection = (HttpsURLConnection) parsed.openConnection();

    try {
      // Redirects are not followed, so a 3xx Location header can be returned to the caller and
      // checked there rather than chased automatically.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(20000);
      // Set before the caller's headers, so a User-Agent key in headers replaces it.
      connection.setRequestProperty("User-Agent", userAgent);

      while (keys.hasNextKey()) {
        String key = keys.nextKey();
        connection.setRequestProperty(key, headers.getString(key));
      }

      // A non-null body makes the request a POST; otherwise the connection's default GET is used.
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }

      int status = connection.getResponseCode();
      WritableMap result = Arguments.createMap();
      result.putInt("status", status);

      // Null when the server sends no such header.
      String guard = connection.getHeaderField("bd-ticket-guard-server-data");
      result.putString("guard", guard);

      boolean kuwoLogin = KUWO_LOGIN_HOST.equals(parsed.getHost())
        && KUWO_LOGIN_PATH.equals(parsed.getPath());
      boolean kuwoWebCallback = KUWO_WEB_HOST.equals(parsed.getHost())
        && KUWO_CALLBACK_PATH.equals(parsed.getPath());
      if (kuwoLogin || kuwoWebCallback) {
        WritableMap cookies = Arguments.createMap();
        // The status line appears under a null key, which equalsIgnoreCase rejects, so it is
        // skipped.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
            continue;
          }
          for (String value : header.getValue()) {
            // Only the name=value part before the first ';' counts; for example, "sid=ab12;
            // Path=/" yields sid=ab12. An entry with no name before '=' is skipped. Only userid,
            // sid and websid are kept, and a later value overwrites an earlier one.
            String entry = value.split(";", 2)[0];
            int separator = entry.indexOf('=');
            if (separator < 1) {
              continue;
            }
            String name = entry.substring(0, separator).trim();
            if ("userid".equals(name) || "sid".equals(name) || "websid".equals(name)) {
              cookies.putString(name, entry.substring(separator + 1).trim());
            }
          }
        }
        result.putMap("cookies", cookies);
        if (kuwoLogin) {
          result.putString("location", connection.getHeaderField("Location"));
        }
      }

      // The body is read only for 2xx responses; other statuses return without a body key.
      if (status >= 200 && status < 300) {
        try (
          InputStream raw = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
          byte[] buffer = new byte[8192];
          while (true) {
            int read = raw.read(buffer);
            if (read == -1) {
              break;
            }
            // Reading stops with IllegalStateException once the total would pass 4 MiB.
            if (output.size() + read > (4 * 1024 * 1024)) {
              throw new IllegalStateException("Qishui response too large");
            }
            output.write(buffer, 0, read);
          }
          result.putString("body", new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
      }
      return result;
    } finally {
      // Disconnect runs on every path, including exceptions thrown while reading.
      connection.disconnect();
    }
  }

  static WritableMap loginKuwoWeixin(String code) throws IOException {
    if (!KUWO_AUTH_CODE_PATTERN.matcher(code).matches()) {
      throw new IllegalArgumentException("Unexpected Kuwo authorization code");
    }
    // The callback parameter is the URL-encoded callback page on the web host.
    String callback = Uri.encode(KUWO_REFERER + "callback");
    URL url = new URL(
      "https://" + KUWO_LOGIN_HOST + KUWO_LOGIN_PATH
        + "?callbackUrl=" + callback + "&code=" + Uri.encode(code)
    );
    WritableMap headers = Arguments.createMap();
    headers.putString("Referer", KUWO_REFERER);
    ReadableMap response = sendRequest(url, null, headers, KUWO_USER_AGENT);
    WritableMap cookies = Arguments.createMap();
    cookies.merge(response.getMap("cookies"));
    String location = response.getString("location");
    // A second request is made only when the first response redirected without setting userid. The
    // Location must be https on the web host's callback path, with no explicit port and no user
    // info; any query string passes.
    if (location != null && !cookies.hasKey("userid")) {
      URL callbackUrl = new URL(location);
      if (
        !"https".equals(callbackUrl.getProtocol())
        || !KUWO_WEB_HOST.equals(callbackUrl.getHost())
        || !KUWO_CALLBACK_PATH.equals(callbackUrl.getPath())
        || callbackUrl.getPort() != -1
        || callbackUrl.getUserInfo() != null
      ) {
        throw new IllegalArgumentException("Unexpected Kuwo authorization callback");
      }
      ReadableMap web = sendRequest(callbackUrl, null, headers, KUWO_USER_AGENT);
      // merge overwrites keys already present, so cookies from the callback win over those from
      // the login response.
      cookies.merge(web.getMap("cookies"));
    }
    WritableMap result = Arguments.createMap();
    result.putMap("cookies", cookies);
    return result;
  }

  static WritableMap qishuiRequest(
    String endpoint,
    String body,
    ReadableMap headers
  ) throws IOException {
    URL parsed = new URL(endpoint);
    String host = parsed.getHost();
    ReadableMapKeySetIterator keys = headers.keySetIterator();
    // vodLunaRequest and apiSearch allow only GETs with no caller headers, and apiSearch is
    // further limited to four paths. keys is used only to tell whether any header was supplied.
    boolean vodLunaRequest =
      QISHUI_VOD_LUNA_HOST.equals(host)
      && body == null
      && !keys.hasNextKey();
    boolean apiSearch =
      "api.qishui.com".equals(host)
      && body == null
      && !keys.hasNextKey()
      && (
        "/luna/search/track".equals(parsed.getPath())
        || "/luna/search/playlist".equals(parsed.getPath())
        || "/luna/playlist/detail".equals(parsed.getPath())
        || "/luna/h5/track_v2".equals(parsed.getPath())
      );
    // betaMix allows only a POST to the mix path whose headers are exactly one Content-Type of
    // application/json.
    boolean betaMix =
      QISHUI_BETA_HOST.equals(host)
      && body != null
      && headers.toHashMap().size() == 1
      && "application/json".equals(headers.getString("Content-Type"))
      && QISHUI_BETA_MIX_PATH.equals(parsed.getPath());
    // Every endpoint must be https with no explicit port (even :443 is refused) and no user info.
    // The three open hosts then accept any path, method and headers; the other hosts accept only
    // what the flags above allow.
    if (
      !"https".equals(parsed.getProtocol())
      || parsed.getPort() != -1
      || parsed.getUserInfo() != null
      || (
        !"open.douyin.com".equals(host)
        && !"open.qishui.com".equals(host)
        && !"open-client.douyin.com".equals(host)
        && !vodLunaRequest
        && !apiSearch
        && !betaMix
      )
    ) {
      throw new IllegalArgumentException("Unexpected Qishui endpoint");
    }
    return sendRequest(parsed, body, headers, QISHUI_USER_AGENT);
  }

  static WritableMap qqMusicRequest(
    String endpoint,
    String body,
    String cookies
  ) throws IOException {
    URL parsed = new URL(endpoint);
    String path = parsed.getPath();
    // lyric admits only GETs to its two paths, and api admits only POSTs to its one path.
    boolean lyric =
      "c.y.qq.com".equals(parsed.getHost())
      && body == null
      && (
        "/rsc/fcgi-bin/fcg_user_created_diss".equals(path)
        || "/fav/fcgi-bin/fcg_get_profile_order_asset.fcg".equals(path)
      );
    boolean api = "u.y.qq.com".equals(parsed.getHost())
      && body != null
      && "/cgi-bin/musicu.fcg".equals(path);
    if (
      !"https".equals(parsed.getProtocol())
      || parsed.getPort() != -1
      || parsed.getUserInfo() != null
      || (!lyric && !api)
    ) {
      throw new IllegalArgumentException("Unexpected QQ Music endpoint");
    }
    // Headers are built here rather than taken from the caller, and Content-Type is added only
    // when there is a POST body.
    WritableMap headers = Arguments.createMap();
    headers.putString("Cookie", cookies);
    headers.putString("Referer", "https://y.qq.com/");
    headers.putString("Origin", "https://y.qq.com");
    if (body != null) {
      headers.putString("Content-Type", "application/json; charset=UTF-8");
    }
    return sendRequest(parsed, body, headers, QQMUSIC_USER_AGENT);
  }
}
