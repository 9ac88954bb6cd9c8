/*
 * Bridges JavaScript calls to native helpers for ciphers, hashing, RSA keys, stored account data,
 * device-ticket keys, provider HTTP requests, YouTube lookups, web-login cookies and Apple Music
 * sign-in. Cipher, hash and storage calls run on the calling bridge thread and settle their
 * promises directly. Network calls go either to sharedNetwork, which queues work on two threads,
 * or to youtubeNetwork, which refuses work beyond two concurrent tasks. WebView and cookie calls
 * are posted to the UI queue thread. Most failures are reported as a fixed error code with a
 * user-facing message, and invalidate detaches the Apple Music listener and stops both pools.
 */
package com.albetro.music.mobile.crypto;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebSettings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CryptoModule extends ReactContextBaseJavaModule {
    /**
     * The standard fixed pool has two threads and an unbounded queue, so QQ Music, Kuwo, Qishui
     * and web account requests wait rather than fail when both threads are busy.
     */
    private final ExecutorService sharedNetwork = Executors.newFixedThreadPool(2);
    /**
     * It has no core threads and a SynchronousQueue. A task runs only if one of at most two
     * threads is free or can be started; otherwise execute throws RejectedExecutionException,
     * which the YouTube methods report as busy. Idle threads end after 30 seconds.
     */
    private final ExecutorService youtubeNetwork =
        new ThreadPoolExecutor(0, 2, 30L, TimeUnit.SECONDS, new SynchronousQueue<>());
    private final ReactApplicationContext reactContext;
    private final AppleMusicAuthorization appleMusicAuthorization;

    CryptoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Constructing this object registers it as an activity listener on the context, and
        // invalidate undoes that registration.
        this.appleMusicAuthorization = new AppleMusicAuthorization(reactContext);
        WebAccountSupport.attach(reactContext);
    }

    /**
     * Maps an allowed provider to its storage key; for example, "apple" becomes "music-apple". Any
     * other name throws, and so does a null provider in the switch. Callers catch both and reject
     * the promise.
     */
    private static String musicAccountKey(String provider) {
        switch (provider) {
            case "spotify":
            case "kw":
            case "kg":
            case "apple":
            case "youtube":
                return "music-" + provider;
            default:
                throw new IllegalArgumentException("Unknown music provider");
        }
    }

    @ReactMethod
    public void aesDecrypt(String content, String key, String iv, String mode, Promise promise) {
        // The async forms still run the cipher on the bridge thread and resolve with its result.
        promise.resolve(AesCipher.decrypt(content, key, iv, mode));
    }

    /**
     * Returns straight to the JS caller, which blocks until the cipher finishes.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String aesDecryptSync(String content, String key, String iv, String mode) {
        return AesCipher.decrypt(content, key, iv, mode);
    }

    @ReactMethod
    public void aesEncrypt(String content, String key, String iv, String mode, Promise promise) {
        promise.resolve(AesCipher.encrypt(content, key, iv, mode));
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String aesEncryptSync(String content, String key, String iv, String mode) {
        return AesCipher.encrypt(content, key, iv, mode);
    }

    @ReactMethod
    public void authorizeAppleMusic(String developerToken, Promise promise) {
        final Activity activity = getCurrentActivity();
        // Rejects early when there is no foreground activity to launch from or the SDK classes are
        // absent.
        if (activity == null || !AppleMusicAuthorization.isAppleMusicSdkAvailable()) {
            promise.reject("APPLE_MUSIC_AUTH", "当前安装包没有可用的 Apple Music 原生授权");
            return;
        }
        appleMusicAuthorization.authorize(activity, developerToken, promise);
    }

    @ReactMethod
    public void createQishuiTicket(Promise promise) {
        // Uses the 32 hex characters of a random UUID as the key id. The id is returned to the
        // caller for later signing and removal.
        String keyId = UUID.randomUUID().toString().replace("-", "");
        try {
            long denominator = 8000000000000000000L;
            // Masking the sign bit gives 0..2^63-1. Taking that modulo 8e18 gives
            // 0..7999999999999999999, and adding 1e18 gives
            // 1000000000000000000..8999999999999999999. The device id therefore always has 19
            // digits and never overflows.
            long uid = ((new SecureRandom()).nextLong() & Long.MAX_VALUE) % denominator +
                1000000000000000000L;
            WritableMap ticket = Arguments.createMap();
            ticket.putString("key", keyId);
            ticket.putString("device", Long.toString(uid));
            ticket.putString("csr", DeviceTicketKeys.createCertificateRequest(keyId));
            promise.resolve(ticket);
        } catch (Exception error) {
            try {
                // Tries to remove anything stored under the new key id. Cleanup errors are
                // swallowed so the original rejection is still sent.
                DeviceTicketKeys.deleteKey(keyId);
            } catch (Exception ignored) {}
            promise.reject("QISHUI_KEY", "无法生成汽水音乐设备凭证");
        }
    }

    @ReactMethod
    public void finishKuwoLogin(String qrState, Promise promise) {
        // Runs on sharedNetwork because the exchange goes over the network; the promise settles
        // from that pool's thread.
        sharedNetwork.execute(
            () -> {
                try {
                    promise.resolve(ServiceHttpClient.loginKuwoWeixin(qrState));
                } catch (Exception error) {
                    promise.reject("KUWO_AUTH", "酷我授权交换失败，请重新扫码");
                }
            }
        );
    }

    @ReactMethod
    public void generateRsaKey(Promise promise) {
        KeyPair keyPair = RsaCipher.generateKeyPair();
        // Base64.DEFAULT pads the output and inserts line breaks, so both returned keys can span
        // several lines.
        String publicKey = new String(Base64.encode(keyPair.getPublic().getEncoded(), Base64.DEFAULT));
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            promise.reject("-1", e.toString());
            return;
        }
        // The private key is parsed back from its PKCS#8 encoding by the RSA KeyFactory, and the
        // result is re-encoded. If either step fails, the promise rejects with code -1 and the
        // exception text.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded());
        Key privateKey;
        try {
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            promise.reject("-1", e.toString());
            return;
        }
        String privateKeyStr = new String(Base64.encode(privateKey.getEncoded(), Base64.DEFAULT));

        WritableMap result = Arguments.createMap();
        result.putString("publicKey", publicKey);
        result.putString("privateKey", privateKeyStr);

        promise.resolve(result);
    }

    @Override
    public String getName() {
        return "CryptoModule";
    }

    @ReactMethod
    public void getYouTubeLoginClient(Promise promise) {
        // Always resolves null.
        promise.resolve(null);
    }

    @ReactMethod
    public void hasAppleMusicSdk(Promise promise) {
        promise.resolve(AppleMusicAuthorization.isAppleMusicSdkAvailable());
    }

    @Override
    public void invalidate() {
        // The listener is removed first so no sign-in result reaches a module being torn down.
        // shutdownNow then interrupts running network tasks and drops queued ones.
        reactContext.removeActivityEventListener(appleMusicAuthorization);
        sharedNetwork.shutdownNow();
        youtubeNetwork.shutdownNow();
        super.invalidate();
    }

    @ReactMethod
    public void readMusicAccount(String provider, Promise promise) {
        try {
            promise.resolve(
                AccountCredentialStore.loadAccountFor(
                    reactContext,
                    musicAccountKey(provider)
                )
            );
        } catch (Exception error) {
            promise.reject("MUSIC_ACCOUNT", "无法读取账号凭证，请重新授权");
        }
    }

    @ReactMethod
    public void readQQMusicAccount(Promise promise) {
        try {
            promise.resolve(
                AccountCredentialStore.loadAccountFor(reactContext, "qqmusic")
            );
        } catch (Exception error) {
            promise.reject("QQ_MUSIC_ACCOUNT", "无法读取 QQ 音乐账号，请重新扫码");
        }
    }

    @ReactMethod
    public void readQishuiAccount(Promise promise) {
        try {
            promise.resolve(
                AccountCredentialStore.loadAccountFor(reactContext, "qishui")
            );
        } catch (Exception error) {
            promise.reject("QISHUI_ACCOUNT", "无法读取汽水音乐账号，请重新扫码");
        }
    }

    @ReactMethod
    public void readSubsonicAccount(Promise promise) {
        try {
            promise.resolve(AccountCredentialStore.loadAccount(reactContext));
        } catch (Exception error) {
            promise.reject("SUBSONIC_ACCOUNT", "无法读取 NAS 账号，请重新连接");
        }
    }

    @ReactMethod
    public void removeQishuiTicket(String keyId, Promise promise) {
        try {
            DeviceTicketKeys.deleteKey(keyId);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("QISHUI_KEY", "无法清理汽水音乐设备凭证");
        }
    }

    @ReactMethod
    public void requestQQMusic(String platform, String payload, String authSign, Promise promise) {
        // Queued on sharedNetwork; concurrent requests wait behind the two running threads.
        sharedNetwork.execute(
            () -> {
                try {
                    promise.resolve(ServiceHttpClient.qqMusicRequest(platform, payload, authSign));
                } catch (Exception error) {
                    promise.reject("QQ_MUSIC_HTTP", "无法连接 QQ 音乐");
                }
            }
        );
    }

    @ReactMethod
    public void requestQishui(
        String keyId,
        String timestamp,
        ReadableMap headers,
        Promise promise
    ) {
        sharedNetwork.execute(
            () -> {
                try {
                    promise.resolve(ServiceHttpClient.qishuiRequest(keyId, timestamp, headers));
                } catch (Exception error) {
                    promise.reject("QISHUI_NETWORK", "汽水音乐请求失败");
                }
            }
        );
    }

    @ReactMethod
    public void requestWebMusicAccount(
        String provider,
        String action,
        ReadableMap request,
        Promise promise
    ) {
        sharedNetwork.execute(
            () -> {
                try {
                    promise.resolve(
                        WebAccountSupport.sendAccountRequest(provider, action, request)
                    );
                } catch (Exception error) {
                    promise.reject("WEB_ACCOUNT_HTTP", "平台连接未完成，请检查网络后重试");
                }
            }
        );
    }

    @ReactMethod
    public void resolveYouTubeAudio(
        String videoId,
        String source,
        boolean forceRefresh,
        Promise promise
    ) {
        try {
            // Handing the task to youtubeNetwork throws RejectedExecutionException when both
            // threads are busy. That case gets its own busy code, separate from a lookup failure
            // inside the task.
            youtubeNetwork.execute(
            () -> {
                try {
                    YouTubeAudioResolver.CachedAudio audio =
                        YouTubeAudioResolver.resolveAudio(videoId, source, forceRefresh);
                    WritableMap result = Arguments.createMap();
                    result.putString("url", audio.url);
                    // A fixed desktop browser user agent is returned alongside the URL.
                    result.putString("userAgent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:153.0) Gecko/20100101 Firefox/153.0");
                    // Length and expiry from the resolver's entry are passed over the bridge as
                    // doubles.
                    result.putDouble("duration", audio.length);
                    result.putDouble("expiresAt", audio.expiresAt);
                    promise.resolve(result);
                } catch (Exception error) {
                    // The message carries only the exception's simple class name, such as
                    // SocketTimeoutException, and not its message text.
                    promise.reject(
                        "YOUTUBE_AUDIO_UNAVAILABLE",
                        "YouTube 原音频暂不可用（" + error.getClass().getSimpleName() + "）"
                    );
                }
            }
            );
        } catch (RejectedExecutionException error) {
            promise.reject("YOUTUBE_AUDIO_BUSY", "YouTube 音频请求较多，请稍后重试");
        }
    }

    @ReactMethod
    public void rsaDecrypt(String content, String privateKey, String mode, Promise promise) {
        promise.resolve(RsaCipher.decryptRsa(content, privateKey, mode));
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String rsaDecryptSync(String content, String privateKey, String mode) {
        return RsaCipher.decryptRsa(content, privateKey, mode);
    }

    @ReactMethod
    public void rsaEncrypt(String content, String publicKey, String mode, Promise promise) {
        promise.resolve(RsaCipher.encryptRsa(content, publicKey, mode));
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String rsaEncryptSync(String content, String publicKey, String mode) {
        return RsaCipher.encryptRsa(content, publicKey, mode);
    }

    @ReactMethod
    public void saveMusicAccount(String provider, String account, Promise promise) {
        try {
            // Caps the stored string at 65536 characters. A null account passes this check and
            // goes to the store unchanged.
            if (account != null && account.length() > 65536) {
                throw new IllegalArgumentException("Account is too large");
            }
            AccountCredentialStore.saveAccountFor(
                reactContext,
                musicAccountKey(provider),
                account
            );
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("MUSIC_ACCOUNT", "无法安全保存账号凭证");
        }
    }

    @ReactMethod
    public void saveQQMusicAccount(String account, Promise promise) {
        try {
            AccountCredentialStore.saveAccountFor(reactContext, "qqmusic", account);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("QQ_MUSIC_ACCOUNT", "无法安全保存 QQ 音乐账号");
        }
    }

    @ReactMethod
    public void saveQishuiAccount(String account, Promise promise) {
        try {
            AccountCredentialStore.saveAccountFor(reactContext, "qishui", account);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("QISHUI_ACCOUNT", "无法安全保存汽水音乐账号");
        }
    }

    @ReactMethod
    public void saveSubsonicAccount(String account, Promise promise) {
        try {
            AccountCredentialStore.saveAccount(reactContext, account);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("SUBSONIC_ACCOUNT", "无法安全保存 NAS 账号");
        }
    }

    @ReactMethod
    public void searchYouTubeMusic(String keyword, String service, Promise promise) {
        try {
            youtubeNetwork.execute(
            () -> {
                try {
                    WritableArray songs = Arguments.createArray();
                    // Each result becomes a map with id, name, singer and duration fields;
                    // duration is taken from the result's millisecond value.
                    for (YouTubeAudioResolver.SearchResult result : YouTubeAudioResolver.searchSongs(keyword, service)) {
                        WritableMap song = Arguments.createMap();
                        song.putString("id", result.videoId);
                        song.putString("name", result.title);
                        song.putString("singer", result.artist);
                        song.putDouble("duration", result.durationMillis);
                        songs.pushMap(song);
                    }
                    promise.resolve(songs);
                } catch (Exception error) {
                    promise.reject(
                        "YOUTUBE_MUSIC_SEARCH",
                        "备用音乐曲库暂不可用（" + error.getClass().getSimpleName() + "）"
                    );
                }
            }
            );
        } catch (RejectedExecutionException error) {
            promise.reject("YOUTUBE_AUDIO_BUSY", "音乐请求较多，请稍后重试");
        }
    }

    @ReactMethod
    public void sha1(String value, Promise promise) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // A null value throws NullPointerException here, which the catch reports as
            // SHA1_ERROR.
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder buf = new StringBuilder();
            for (byte b : bytes) {
                int octet = b & 0xff;
                // Pads bytes below 16 with a leading zero, so 0x0a gives "0a" rather than "a".
                // This keeps the digest at exactly 40 hex characters.
                if (octet >>> 4 == 0) buf.append('0');
                buf.append(Integer.toHexString(octet));
            }
            promise.resolve(buf.toString());
        } catch (Exception e) {
            promise.reject("SHA1_ERROR", "哈希计算失败", e);
        }
    }

    @ReactMethod
    public void signQishuiTicket(String keyId, String message, Promise promise) {
        try {
            promise.resolve(DeviceTicketKeys.signTicket(keyId, message));
        } catch (Exception error) {
            promise.reject("QISHUI_KEY", "汽水音乐设备凭证不可用，请重新扫码");
        }
    }

    @ReactMethod
    public void webMusicCookies(String provider, boolean required, Promise promise) {
        reactContext.runOnUiQueueThread(
            () -> {
                try {
                    // A required YouTube read clears the audio cache before extraction, so the
                    // cache is cleared even if extraction then fails.
                    if (required && "youtube".equals(provider)) {
                        YouTubeAudioResolver.clearCache();
                    }
                    promise.resolve(
                        WebAccountSupport.extractSessionCookies(provider, required)
                    );
                } catch (Exception error) {
                    promise.reject(
                        "WEB_ACCOUNT_COOKIES",
                        "无法读取网页登录状态，请重试"
                    );
                }
            }
        );
    }

    @ReactMethod
    public void webMusicTotp(String provider, double timestamp, Promise promise) {
        try {
            // The timestamp arrives as a double because the bridge passes JS numbers that way.
            promise.resolve(WebAccountSupport.generateTotpCode(provider, timestamp));
        } catch (Exception error) {
            promise.reject("WEB_ACCOUNT_TOKEN", "平台网页验证配置无效，请稍后重试");
        }
    }

    @ReactMethod
    public void webMusicUserAgent(Promise promise) {
        reactContext.runOnUiQueueThread(
            () -> {
                try {
                    // Removes the WebView-only "; wv" marker and the "Version/4.0 " token so the
                    // string reads like the plain Chrome one. For example, "(Linux; Android X;
                    // wv)" becomes "(Linux; Android X)".
                    promise.resolve(
                        WebSettings.getDefaultUserAgent(
                            reactContext
                        ).replace("; wv", "").replace("Version/4.0 ", "")
                    );
                } catch (Exception error) {
                    promise.reject(
                        "WEB_ACCOUNT_BROWSER",
                        "系统 WebView 不可用，请更新后重试"
                    );
                }
            }
        );
    }
}
