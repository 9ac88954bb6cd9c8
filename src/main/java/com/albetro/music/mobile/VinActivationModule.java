/*
 * Exposes a React Native module that gates playback behind a time-limited lease, granted either by
 * a signed license-server exchange or by a local trial. JS calls request with an operation, and
 * the work runs on one background thread. That thread builds an encrypted, device-signed request,
 * verifies the server-signed reply and turns it into a state map. The lease is a process-wide
 * deadline in elapsedRealtime milliseconds held in a static AtomicLong. setDeadline hands it to
 * the main thread, where checkExpiry re-arms itself until the deadline passes, then clears it,
 * stops two services and emits lxVinLeaseExpired. The local trial is persisted with wall-clock and
 * elapsed deadlines plus the boot count.
 */
package com.albetro.music.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.albetro.music.mobile.miniplayer.MiniPlayerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class VinActivationModule extends ReactContextBaseJavaModule
  implements LifecycleEventListener {
  @Override
  public String getName() {
    return "VinActivation";
  }

  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> constants = new HashMap<>();
    constants.put("enabled", REQUIRED);
    constants.put("playlistShareUrl", "https://license.example:5214/geely-auth/lx/playlist-share");
    return constants;
  }

  @Override
  public void invalidate() {
  // Stops the worker with interrupts and cancels the pending expiry callback, but leaves the
  // static DEADLINE as it is, so hasActiveLease keeps answering after this instance is gone.
  context.removeLifecycleEventListener(this);
  worker.shutdownNow();
  main.removeCallbacks(expiry);
  super.invalidate();
  }

  @Override
  public void onHostResume() {
  // Handler delays run on uptimeMillis, which pauses in deep sleep, while the deadline uses
  // elapsedRealtime; re-checking on resume catches a deadline that passed while the device slept.
  checkExpiry();
  }

  @Override
  public void onHostPause() {}

  @Override
  public void onHostDestroy() {}

  private static final boolean REQUIRED = true;
  /**
   * Three days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
   */
  private static final long TRIAL_MS = 3L * 24L * 60L * 60L * 1000L;
  /**
   * Android Keystore alias of the EC key that signs every request from this device.
   */
  private static final String ALIAS = "lx-vin-activation-v1";
  private static final String API = "https://license.example:5214/geely-auth/lx";
  /**
   * Distinct prefixes keep the bytes signed for a request apart from the bytes signed for a
   * license.
   */
  private static final byte[] REQUEST = utf8("LX-ACTIVATION-1\n");
  private static final byte[] LICENSE = utf8("LX-LICENSE-1\n");
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * End of the current lease in elapsedRealtime ms; 0 means no lease. Being static, it is shared
   * by all module instances and readable without one.
   */
  private static final AtomicLong DEADLINE = new AtomicLong();

  private final ReactApplicationContext context;
  private final SharedPreferences settings;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable expiry = () -> checkExpiry();
  /**
   * End of the local trial in elapsedRealtime ms, or 0. It is volatile because the worker and main
   * threads both read it.
   */
  private volatile long localTrialDeadline;

  public VinActivationModule(ReactApplicationContext context) {
  super(context);
  this.context = context;
  settings = context.getSharedPreferences("lx_vin_activation", Context.MODE_PRIVATE);
  localTrialDeadline = restoreLocalTrial();
  // The restored trial is adopted only if it ends later than a lease already set in this process,
  // so it never shortens a longer server lease.
  if (localTrialActive() && localTrialDeadline > DEADLINE.get()) setDeadline(localTrialDeadline);
  context.addLifecycleEventListener(this);
  }

  @ReactMethod
  public void addListener(String eventName) {}

  @ReactMethod
  public void removeListeners(int count) {}

  public static boolean hasActiveLease() {
  // With DEADLINE at 0 this is false, since elapsedRealtime is always positive.
  return SystemClock.elapsedRealtime() < DEADLINE.get();
  }

  @ReactMethod
  public void isAllowed(Promise promise) {
  promise.resolve(hasActiveLease());
  }

  private boolean localTrialActive() {
  return SystemClock.elapsedRealtime() < localTrialDeadline;
  }

  private WritableMap localTrial(WritableMap data) {
  data.putString("state", "trial");
  // Converts the elapsed deadline to wall-clock seconds. Example: wall 1,000,000 ms, deadline
  // 5,000,000, elapsed now 2,000,000 gives (1,000,000 + 3,000,000) / 1000 = 4000.
  data.putDouble("trialEnds", (System.currentTimeMillis() + localTrialDeadline - SystemClock.elapsedRealtime()) / 1000.0);
  return data;
  }

  private void setDeadline(long value) {
    // had records whether a lease existed before. Setting 0 over a real lease signals expiry at
    // once; setting 0 when there was none does nothing. Timer work is posted so that it runs only
    // on the main thread.
    boolean had = DEADLINE.getAndSet(value) > 0;
    main.post(() -> {
      main.removeCallbacks(expiry);
      if (DEADLINE.get() > 0L) checkExpiry();
      else if (had) signalExpired();
    });
  }

  private void checkExpiry() {
    long value = DEADLINE.get();
    if (value == 0L) return;
    long delay = value - SystemClock.elapsedRealtime();
    // Removing before reposting keeps at most one pending expiry callback.
    main.removeCallbacks(expiry);
    if (delay > 0L) {
      main.postDelayed(expiry, delay);
      return;
    }
    // setDeadline on the worker may install a new deadline between get and here; compareAndSet
    // clears only the value that was checked, and only the winner signals.
    if (DEADLINE.compareAndSet(value, 0L)) {
      // Zeroed storage makes restoreLocalTrial compute an already-past end, so a finished trial is
      // not revived after a restart.
      if (value == localTrialDeadline) settings.edit().putLong("local_trial_wall_end", 0L).putLong("local_trial_elapsed_end", 0L).apply();
      signalExpired();
    }
  }

  private void signalExpired() {
    // Re-checked because a new lease may have arrived after this was posted.
    if (hasActiveLease()) return;
    context.stopService(new Intent(context, MiniPlayerService.class));
    context.stopService(new Intent(context, ImmersiveLyricsService.class));
    // The services are stopped even without a JS instance; only the event needs one.
    if (!context.hasActiveReactInstance()) return;
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("lxVinLeaseExpired", null);
  }

  @ReactMethod
  public void request(String op, String code, String vin, Promise promise) {
  // bind_manual carries a typed VIN and code; recover_car and bind_phone keep a plan via a code;
  // pair_phone joins them as legacyPair. Together with bind, status and checkout, these are the
  // accepted ops, and anything else is unavailable.
  boolean freshVin = "bind_manual".equals(op);
  boolean recoverCar = "recover_car".equals(op);
  boolean keepPlan = recoverCar || "bind_phone".equals(op);
  boolean legacyPair = keepPlan || "pair_phone".equals(op);
  if (!legacyPair && !freshVin && !"bind".equals(op) && !"status".equals(op) && !"checkout".equals(op)) {
    promise.resolve(state("unavailable"));
    return;
  }
  // A null result from normalization is treated as an invalid VIN on the next check.
  String manualVin = freshVin ? VinResolver.normalizeVin(vin) : null;
  if (freshVin && (manualVin == null || !validCode(code))) {
    promise.resolve(state("manual_vin_invalid"));
    return;
  }
  if (keepPlan && !validCode(code)) {
    promise.resolve(state(recoverCar ? "migration_invalid" : "pair_invalid"));
    return;
  }
  // Network and Keystore work runs off the JS thread; the single-thread executor also serializes
  // concurrent requests.
  worker.execute(() -> {
    try {
    WritableMap data;
    if (op.equals("bind")) {
    // bind sends the car's own VIN as bind_after_trial; without a readable VIN it answers
    // vin_unavailable and never contacts the server.
    String current = VinResolver.readVin(context);
    data = current == null ? state("vin_unavailable")
      : activate("bind_after_trial", current, null);
    } else if (freshVin) {
    data = activate(op, manualVin, code);
    } else {
    // Other ops send no VIN and pass the code only for keepPlan ops.
    data = activate(op, null, keepPlan ? code : null);
    }
    String result = data.getString("state");
    // A running local trial hides an expired or unbound server state
    if (!legacyPair && localTrialActive()
        && ("expired".equals(result) || "unbound".equals(result))) data = localTrial(data);
    promise.resolve(data);
    } catch (Exception _ex) {
    // On any failure, status falls back first to a running local trial, then to unbound for a
    // device never bound; every other case reports network_error.
    if (op.equals("status") && localTrialActive()) promise.resolve(localTrial(Arguments.createMap()));
    else if (op.equals("status") && !settings.getBoolean("bound", false)) promise.resolve(state("unbound"));
    else promise.resolve(state("network_error"));
    }
  });
  }

  private long restoreLocalTrial() {
  // A bound device with no stored trial gets none, while an unbound one with nothing stored starts
  // a full trial now through the default wall end.
  if (settings.getBoolean("bound", false) && !settings.contains("local_trial_wall_end")) return 0L;
  long wallNow = System.currentTimeMillis();
  long elapsedNow = SystemClock.elapsedRealtime();
  // BOOT_COUNT is -1 when unavailable, which forces the wall-clock path below.
  int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
  long wallEnd = settings.getLong("local_trial_wall_end", wallNow + TRIAL_MS);
  long elapsedEnd;
  // The stored elapsed deadline is only valid within the same boot
  if (boot < 0 || settings.getInt("local_trial_boot", -1) != boot) {
    // Remaining wall time is clamped to between 0 and TRIAL_MS, so a changed clock can give at
    // most three days. Example: 10 h left gives elapsedNow + 36,000,000.
    elapsedEnd = elapsedNow + Math.max(0L, Math.min(TRIAL_MS, wallEnd - wallNow));
  } else elapsedEnd = settings.getLong("local_trial_elapsed_end", 0L);
  // An elapsed trial is stored as zeros.
  if (elapsedEnd <= elapsedNow) {
    wallEnd = 0L;
    elapsedEnd = 0L;
  }
  // commit writes synchronously; if storage fails the trial is not granted (0), and the first call
  // persists a newly started trial.
  return settings.edit().putLong("local_trial_wall_end", wallEnd)
    .putLong("local_trial_elapsed_end", elapsedEnd)
    .putInt("local_trial_boot", boot).commit() ? elapsedEnd : 0L;
  }

  private static boolean validCode(String value) {
  // Exactly 16 characters from the URL-safe Base64 alphabet.
  return value != null && value.matches("[-_A-Za-z0-9]{16}");
  }

  private WritableMap activate(String op, String vin, String pairCode)
  throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
  KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
  SignatureException, UnrecoverableEntryException, CertificateException,
  InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
  NoSuchPaddingException, JSONException {
  // Taken before any network call, so the lease counts from the request start and latency cannot
  // lengthen it.
  long startedAt = SystemClock.elapsedRealtime();
  JSONObject license = exchangeLicense(op, vin, pairCode);
  String activation = license.getString("state");
  WritableMap data = state(activation);
  if (!activation.equals("trial") && !activation.equals("paid") && !activation.equals("expired")) {
  // Non-lease states fall back to the trial or to no lease, while test_ states leave the current
  // deadline untouched.
  if (!activation.startsWith("test_")) setDeadline(localTrialActive() ? localTrialDeadline : 0L);
  return data;
  }
  String role = license.optString("role", "vehicle");
  // Any trial, paid or expired answer marks the device as bound.
  SharedPreferences.Editor save = settings.edit().putBoolean("bound", true);
  if (("paid".equals(activation) || license.optBoolean("testGrant", false)) && localTrialDeadline != 0L) {
  // A failed write throws before the in-memory trial is cleared, so memory and storage stay in
  // agreement.
  if (!save.putLong("local_trial_wall_end", 0L).putLong("local_trial_elapsed_end", 0L).commit())
    throw new IOException("Could not save authorization");
  localTrialDeadline = 0L;
  } else save.apply();
  long leaseLimit = license.getLong("leaseUntil");
  long now = license.getLong("now");
  // Server times are in seconds; the local lease is capped at one hour
  long lease = activation.equals("expired") ? 0L
  : startedAt + Math.max(0L, Math.min(60L * 60L, leaseLimit - now)) * 1000L;
  // The later of the trial and the lease wins. Example: leaseUntil − now = 7200 s is capped to
  // 3600, giving startedAt + 3,600,000; a negative gap gives startedAt, which has already passed.
  setDeadline(Math.max(localTrialActive() ? localTrialDeadline : 0L, lease));
  data.putString("role", role);
  data.putString("vinLastFour", license.getString("vinLastFour"));
  data.putDouble("trialEnds", license.getLong("trialEnds"));
  data.putInt("priceFen", license.getInt("priceFen"));
  data.putBoolean("shopAvailable", license.getBoolean("shopAvailable"));
  data.putBoolean("testGrant", license.optBoolean("testGrant", false));
  // A pair code is handed to JS only for pair_phone from a paid vehicle and only in the
  // 16-character form.
  String encodedPairCode = license.optString("pairCode");
  if ("pair_phone".equals(op) && "vehicle".equals(role)
      && "paid".equals(activation) && encodedPairCode.matches("[-_A-Za-z0-9]{16}"))
    data.putString("pairCode", encodedPairCode);
  String checkoutUrl = license.optString("checkoutUrl");
  // 48 is the length of API + "/shop#", so the fragment alone must be exactly 43 URL-safe
  // characters.
  if (checkoutUrl.startsWith(API + "/shop#") && checkoutUrl.substring(48).matches("[-_A-Za-z0-9]{43}"))
    data.putString("checkoutUrl", checkoutUrl);
  return data;
  }

  private JSONObject exchangeLicense(String op, String vin, String pairCode)
  throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
  KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
  SignatureException, UnrecoverableEntryException, CertificateException,
  InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
  NoSuchPaddingException, JSONException {
  // The signing key is generated on first use and reused after that.
  KeyStore.PrivateKeyEntry key = deviceKey();
  byte[] publicKey = key.getCertificate().getPublicKey().getEncoded();
  // The header binds the device public key into both the GCM AAD and the signature.
  byte[] header = concat(REQUEST, publicKey);
  byte[] aesKey = random(32);
  byte[] nonce = random(12);
  String challenge = hex(random(16));
  // issuedAt comes from the server's clock, not the device's, at the cost of an extra round trip.
  long requestedAt = exchange("/v1/time", null).getLong("now");
  byte[] body = utf8(new JSONObject()
    .put("op", op)
    .put("vin", vin)
    .put("pairCode", pairCode)
    .put("testDevice", DeviceHashes.computeDeviceHash(
      context.getPackageName(),
      Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
    ))
    .put("nonce", challenge)
    .put("issuedAt", requestedAt)
    .toString());

  // The body is AES-GCM encrypted; the AES key is wrapped with the server's RSA key
  Cipher crypt = Cipher.getInstance("AES/GCM/NoPadding");
  // A fresh 32-byte key and a fresh 12-byte nonce per request, with a 128-bit tag.
  crypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
  crypt.updateAAD(header);
  byte[] encrypted = crypt.doFinal(body);
  Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
  // OAEP is given SHA-256 for both the digest and MGF1, and the server must unwrap with the same
  // parameters.
  wrap.init(Cipher.ENCRYPT_MODE, publicRsa("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvkgyL9mqjm64sF4RsZnF0bKHAp5ayYVqQQVDUbuvHt/GfWR5vAOFHQsrIVeOnNxMJXKeGby+IKNAyJT9Uerk+cXvEaMG+VNPmAqTMi0mCGb4cxHNMUCNNnUZHQ8MpFSc0TaQ6XJE0/YaNUYN+tArobKtZWCiT7ugqDBxXIStuNojNEIA3hORJ4FZyBh1UX0E8oi/x0x/IpLLECPIzsGMDllkRPrmAlf/2CFaUzGEOEofHdg1OhBbolyodNddrGWCNt86w+N7DHRkyjx+vsEoec2PvPptGrjXZ0Uq1jeJQuKBSIn4RL91Kz6gyV0jNwjqSNBuTdn/t7IhDxt2NBqo1PAqUmMHwijtbu3SybHp+Wf0JxftBGyTM6zIJbT9vh5u1+uS8JJalTDl7F7HlXZlYFvntd+xH1gMEHclEksgxt1ShzVLDDyIW3/7UAruC+ZtAIThvxxJ62IEBM/rYgI2ga+EY1J/iazLlBBppX6ZdPKGNsvEVTwIyru2PE1XL3nxAgMBAAE="),
    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
  byte[] wrapped = wrap.doFinal(aesKey);

  Signature sign = Signature.getInstance("SHA256withECDSA");
  sign.initSign(key.getPrivateKey());
  // The server must verify these four parts concatenated in exactly this order.
  sign.update(concat(header, wrapped, nonce, encrypted));
  JSONObject wrapper = exchange("/v1/device", new JSONObject()
    .put("device", encode(publicKey))
    .put("key", encode(wrapped))
    .put("iv", encode(nonce))
    .put("body", encode(encrypted))
    .put("signature", encode(sign.sign())));

  byte[] signed = decode(wrapper.getString("payload"));
  Signature verify = Signature.getInstance("SHA256withRSA");
  verify.initVerify(publicRsa("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA0Vf0TdAPgWP+J0ialEjwMwIqYwBH0ia1+YhCBQwhJ9hDjE4utncm3IlDTMkAUR95o5Gjr6UEw+RLy1TWjpl3SsskB4nrOOXrccCl/iI8jlrMEnU2MD53jSPH5h1NzYFRa2lEP4g6yCWwVpjwZXS2FPFWRLIKr3Me0zCIgrnKuNDUP3POL/rg1PyAkPBaMEmk+pdTIjfT004tirm9GEqrjzYOg7yNTdM8PC+iFmGaqX4tDVgG/OKnkMia+FiCAOG2RHGiPgRwq82xyilhlr0wo3Vgv6e8iNQrhU8VaAMGkm2kBBh5ogOs7JN8HsRoUDfgeirCh3vpx3VqzCFgV1csKkFNEb3hy63mdN+aQvcHV4zAK60gECZQMvlkR34lCKD2c03NlfmUdSNCS9dIv+gi8UVDzfVyyzPzKypYRqhWF81DT5EKugak4wkrVxtcKHyfORTn9jKSbYnCFDq+BRrOU0mpxzdpxEH3/sAuxczCWL9Rg7r7IiuYb3x+HNVB8OJhAgMBAAE="));
  // The server's signature covers the LICENSE prefix followed by the raw payload bytes.
  verify.update(concat(LICENSE, signed));
  if (!verify.verify(decode(wrapper.getString("signature")))) throw new IOException("Invalid lease signature");
  JSONObject lease = new JSONObject(new String(signed, StandardCharsets.UTF_8));
  // The echoed nonce and the SHA-256 fingerprint of this device's key tie the lease to this
  // request and device; either mismatch throws.
  if (!challenge.equals(lease.getString("nonce"))) throw new IOException("Lease does not match the current request");
  if (!fingerprint(publicKey).equals(lease.getString("device")))
    throw new IOException("Lease does not match the current request");
  return lease;
  }

  private static KeyStore.PrivateKeyEntry deviceKey()
  throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
  NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
  CertificateException {
  KeyStore store = KeyStore.getInstance("AndroidKeyStore");
  // The Keystore must be loaded before aliases can be queried; AndroidKeyStore takes null.
  store.load(null);
  if (!store.containsAlias(ALIAS)) {
  KeyPairGenerator generator = KeyPairGenerator.getInstance(
    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
  generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
    .setDigests(KeyProperties.DIGEST_SHA256)
    .build());
  generator.generateKeyPair();
  }
  return (KeyStore.PrivateKeyEntry) store.getEntry(ALIAS, null);
  }

  private static JSONObject exchange(String path, JSONObject body) throws IOException, JSONException {
  HttpsURLConnection con = (HttpsURLConnection) new URL(API + path).openConnection();
  // Redirects are not followed, so a 3xx reply fails the status check below.
  con.setInstanceFollowRedirects(false);
  con.setConnectTimeout(8000);
  con.setReadTimeout(8000);
  con.setRequestProperty("Accept", "application/json");
  try {
  if (body != null) {
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/json");
    byte[] data = utf8(body.toString());
    // Fixed-length mode sends Content-Length and avoids buffering the body again.
    con.setFixedLengthStreamingMode(data.length);
    try (OutputStream out = con.getOutputStream()) { out.write(data); }
  }
  if (con.getResponseCode() != 200) throw new IOException("Activation request failed");
  try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
    byte[] buffer = new byte[2048];
    int read;
    while ((read = in.read(buffer)) >= 0) {
    // Replies over 16,384 bytes in total are rejected before they are buffered.
    if (out.size() + read > 16384) throw new IOException("Activation response too large");
    out.write(buffer, 0, read);
    }
    return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
  }
  } finally {
  // Runs on success and on every thrown failure.
  con.disconnect();
  }
  }

  private static PublicKey publicRsa(String encoded)
  throws NoSuchAlgorithmException, InvalidKeySpecException {
  return KeyFactory.getInstance("RSA")
    .generatePublic(new X509EncodedKeySpec(decode(encoded)));
  }

  private static byte[] concat(byte[]... value) {
  ByteArrayOutputStream output = new ByteArrayOutputStream();
  // ByteArrayOutputStream.write with offsets throws no IOException, so none is declared.
  for (byte[] part : value) output.write(part, 0, part.length);
  return output.toByteArray();
  }

  private static byte[] random(int length) {
  byte[] value = new byte[length];
  RANDOM.nextBytes(value);
  return value;
  }

  private static byte[] utf8(String value) {
  return value.getBytes(StandardCharsets.UTF_8);
  }

  private static String encode(byte[] value) {
  return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  private static byte[] decode(String value) {
  // DEFAULT decoding accepts line breaks that the server might include.
  return Base64.decode(value, Base64.DEFAULT);
  }

  private static String fingerprint(byte[] publicKey) throws NoSuchAlgorithmException {
  return hex(MessageDigest.getInstance("SHA-256").digest(publicKey));
  }

  private static String hex(byte[] value) {
  StringBuilder output = new StringBuilder(value.length * 2);
  for (byte item : value) {
    // Each byte becomes two lowercase hex digits, high nibble first: 0xAB becomes "ab".
    output.append(Character.forDigit((item & 0xff) >>> 4, 16));
    output.append(Character.forDigit(item & 0x0f, 16));
  }
  return output.toString();
  }

  private static WritableMap state(String value) {
  WritableMap data = Arguments.createMap();
  data.putString("state", value);
  return data;
  }
}
