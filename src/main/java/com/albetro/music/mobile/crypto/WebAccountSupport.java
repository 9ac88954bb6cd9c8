package com.albetro.music.mobile.crypto;

import android.content.Context;
import android.webkit.CookieManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Web music accounts: requests to a provider's own web hosts, the provider's session cookies from
 * the WebView, and the provider's TOTP code from its saved account.
 */
abstract class WebAccountSupport {
  private static final String USER_AGENT =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0.0.0 Safari/537.36";

  private static Context context;

  static void attach(Context appContext) {
    context = appContext.getApplicationContext();
  }

  /** The provider's own web domain; any other provider throws. */
  private static String providerDomain(String provider) {
    switch (provider) {
      case "spotify":
        return "spotify.com";
      case "kw":
        return "kuwo.cn";
      case "kg":
        return "kugou.com";
      case "apple":
        return "apple.com";
      case "youtube":
        return "youtube.com";
      default:
        throw new IllegalArgumentException("Unknown music provider");
    }
  }

  private static boolean isProviderHost(String host, String domain) {
    String lower = host.toLowerCase(Locale.ROOT);
    return lower.equals(domain) || lower.endsWith("." + domain);
  }

  /**
   * action is the HTTP method, GET or POST (POST sends request.body). request.url must be https
   * on the provider's own hosts, on the default port and without user info.
   */
  static WritableMap sendAccountRequest(String provider, String action, ReadableMap request) throws IOException {
    String domain = providerDomain(provider);
    URL parsed = new URL(request.getString("url"));
    if (!"https".equals(parsed.getProtocol())
      || parsed.getPort() != -1
      || parsed.getUserInfo() != null
      || !isProviderHost(parsed.getHost(), domain)) {
      throw new IllegalArgumentException("Unexpected web account endpoint");
    }
    String body;
    if ("GET".equals(action)) {
      body = null;
    } else if ("POST".equals(action) && request.hasKey("body") && !request.isNull("body")) {
      body = request.getString("body");
    } else {
      throw new IllegalArgumentException("Unexpected web account action");
    }
    ReadableMap headers = request.hasKey("headers") && !request.isNull("headers")
      ? request.getMap("headers")
      : Arguments.createMap();
    return ServiceHttpClient.sendRequest(parsed, body, headers, USER_AGENT);
  }

  /** The sites whose WebView sign-in holds the provider's session. */
  private static String[] cookieSites(String provider) {
    String domain = providerDomain(provider);
    switch (provider) {
      case "spotify":
        return new String[] {"https://open.spotify.com/", "https://accounts.spotify.com/"};
      case "apple":
        return new String[] {"https://music.apple.com/"};
      case "youtube":
        return new String[] {"https://www.youtube.com/", "https://music.youtube.com/"};
      default:
        return new String[] {"https://www." + domain + "/"};
    }
  }

  /**
   * The Cookie header the WebView holds for the provider's sites (a name seen on two sites is
   * sent once), or null when it holds none. With required set, having none throws.
   */
  static String extractSessionCookies(String provider, boolean required) {
    java.util.Map<String, String> cookies = new java.util.LinkedHashMap<>();
    for (String site : cookieSites(provider)) {
      String header = CookieManager.getInstance().getCookie(site);
      if (header == null) continue;
      for (String part : header.split(";")) {
        int separator = part.indexOf('=');
        if (separator > 0) cookies.putIfAbsent(part.substring(0, separator).trim(), part.trim());
      }
    }
    if (cookies.isEmpty()) {
      if (required) throw new IllegalStateException("No web session");
      return null;
    }
    return String.join("; ", cookies.values());
  }

  /**
   * RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) at timestamp, in milliseconds since the epoch,
   * from the Base32 "totpSecret" of the provider's saved account.
   */
  static String generateTotpCode(String provider, double timestamp) throws Exception {
    providerDomain(provider);
    String account = AccountCredentialStore.loadAccountFor(context, "music-" + provider);
    String secret = account == null ? "" : new JSONObject(account).optString("totpSecret");
    byte[] key = decodeBase32(secret);
    if (key.length == 0) throw new IllegalStateException("No TOTP secret");
    long step = (long) Math.floor(timestamp / 1000.0 / 30.0);
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    int offset = hash[hash.length - 1] & 0x0f;
    int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
      | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
    return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
  }

  /** RFC 4648 Base32; case, spaces and padding are ignored, any other character throws. */
  private static byte[] decodeBase32(String value) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
    int buffer = 0;
    int bits = 0;
    for (char character : value.toUpperCase(Locale.ROOT).toCharArray()) {
      if (character == '=' || character == ' ') continue;
      int digit = alphabet.indexOf(character);
      if (digit < 0) throw new IllegalArgumentException("Invalid TOTP secret");
      buffer = (buffer << 5) | digit;
      bits += 5;
      if (bits >= 8) {
        output.write((buffer >> (bits - 8)) & 0xff);
        bits -= 8;
      }
    }
    return output.toByteArray();
  }
}
