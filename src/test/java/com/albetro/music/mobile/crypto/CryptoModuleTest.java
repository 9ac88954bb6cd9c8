/*
 * Tests CryptoModule as created by CryptoReactPackage on a fresh React context with a test key
 * store provider. It covers AES and RSA round trips on Base64 input, SHA-1 hashing, account slots
 * held with a key store entry, ECDSA ticket keys with a certificate request, and an activity-based
 * sign-in flow. Promise methods are awaited through call, while the Sync variants return strings
 * directly.
 */
package com.albetro.music.mobile.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.albetro.music.mobile.RecordingPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;

import keystore.AndroidKeyStoreProvider;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoModuleTest {
    private ReactApplicationContext context;
    private CryptoModule module;

    @Before
    public void createModule() {
        // The device's key store, which the host provides.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The package's first native module is the one under test, and the cast fails if that
        // order changes.
        module = (CryptoModule) new CryptoReactPackage().createNativeModules(context).get(0);
    }

    private static String b64(byte[] bytes) {
        // NO_WRAP keeps the Base64 free of line breaks, matching the single-line key and data
        // arguments.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static RecordingPromise call(java.util.function.Consumer<RecordingPromise> method) throws InterruptedException {
        return RecordingPromise.settle(method);
    }

    @Test
    public void aesRoundTripsInCbcAndEcbAndABadKeyGivesEmpty() throws Exception {
        // Uses a sixteen-byte key and IV, which are the AES-128 key size and the AES block size.
        String key = b64("0123456789abcdef".getBytes());
        String iv = b64("fedcba9876543210".getBytes());
        String plain = b64("hello lx".getBytes());
        for (String mode : new String[] {"AES/CBC/PKCS5Padding", "AES/ECB/PKCS5Padding"}) {
            String sealed = module.aesEncryptSync(plain, key, iv, mode);
            assertNotEquals("", sealed);
            // Plaintext goes in as Base64, but decryption resolves the decoded text.
            assertEquals("hello lx", call(p -> module.aesDecrypt(sealed, key, iv, mode, p)).value);
        }
        // A five-byte key is not a valid AES length, and encryption returns an empty string
        // instead of throwing.
        assertEquals("", module.aesEncryptSync(plain, b64(new byte[5]), iv, "AES/CBC/PKCS5Padding"));
    }

    @Test
    public void rsaKeysRoundTripAndSha1HashesOrRejects() throws Exception {
        // generateRsaKey resolves a map whose publicKey and privateKey strings feed the Sync RSA
        // calls.
        WritableMap keys = (WritableMap) call(module::generateRsaKey).value;
        String sealed = module.rsaEncryptSync(b64("secret".getBytes()), keys.getString("publicKey"), "RSA/ECB/PKCS1Padding");
        assertEquals("secret", module.rsaDecryptSync(sealed, keys.getString("privateKey"), "RSA/ECB/PKCS1Padding"));
        // The digest comes back as 40 lowercase hex characters, and a null input rejects instead.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", call(p -> module.sha1("abc", p)).value);
        assertEquals("SHA1_ERROR", call(p -> module.sha1(null, p)).code);
    }

    @Test
    public void accountSlotsSaveReadClearAndRefuse() throws Exception {
        call(p -> module.saveSubsonicAccount("{\"user\":\"nas\"}", p));
        call(p -> module.saveQQMusicAccount("{\"qq\":1}", p));
        call(p -> module.saveQishuiAccount("{\"qs\":1}", p));
        // Besides the three fixed slots, saveMusicAccount takes a service name.
        call(p -> module.saveMusicAccount("spotify", "{\"sp\":1}", p));
        assertEquals("{\"user\":\"nas\"}", call(module::readSubsonicAccount).value);
        assertEquals("{\"qq\":1}", call(module::readQQMusicAccount).value);
        assertEquals("{\"qs\":1}", call(module::readQishuiAccount).value);
        assertEquals("{\"sp\":1}", call(p -> module.readMusicAccount("spotify", p)).value);
        // Saving null clears the named slot, so reading it resolves null.
        call(p -> module.saveMusicAccount("spotify", null, p));
        assertNull(call(p -> module.readMusicAccount("spotify", p)).value);
        assertEquals("MUSIC_ACCOUNT", call(p -> module.saveMusicAccount("deezer", "{}", p)).code);
        // kg is an accepted name, so this refusal comes from size: 65537 characters is one past 64
        // KiB (65536).
        assertEquals("MUSIC_ACCOUNT", call(p -> module.saveMusicAccount("kg", "x".repeat(65537), p)).code);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Deleting the key store entry behind the qishui slot leaves its saved data unreadable, so
        // the read rejects.
        store.deleteEntry("lx-qishui-account");
        assertEquals("QISHUI_ACCOUNT", call(module::readQishuiAccount).code);
    }

    @Test
    public void qishuiTicketsMakeAVerifiableRequestSignAndGo() throws Exception {
        WritableMap ticket = (WritableMap) call(module::createQishuiTicket).value;
        String keyId = ticket.getString("key");
        assertTrue(keyId.matches("[0-9a-f]{32}"));
        assertTrue(ticket.getString("device").matches("[1-8][0-9]{18}"));
        // csr is Base64 of PEM text. PemReader strips the armour, and the DER content builds the
        // PKCS#10 request.
        String pem = new String(Base64.decode(ticket.getString("csr"), Base64.DEFAULT), StandardCharsets.UTF_8);
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                new PemReader(new java.io.StringReader(pem)).readPemObject().getContent());
        java.security.PublicKey publicKey = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(request).getPublicKey();
        // The request is signed with its own key pair, so its embedded public key verifies it.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey)));
        assertEquals("CN=bd-ticket-guard,OU=,O=", request.getSubject().toString());

        String signed = (String) call(p -> module.signQishuiTicket(keyId, "ticket", p)).value;
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(publicKey);
        verify.update("ticket".getBytes(StandardCharsets.UTF_8));
        // The ticket signature is Base64 SHA256withECDSA over the UTF-8 ticket bytes. It is made
        // by the same key whose public half sits in the request.
        assertTrue(verify.verify(Base64.decode(signed, Base64.DEFAULT)));
        assertEquals("QISHUI_KEY", call(p -> module.signQishuiTicket("not-a-key", "ticket", p)).code);
        assertNull(call(p -> module.removeQishuiTicket(keyId, p)).code);
        // After removal, the same id is refused just like an unknown one.
        assertEquals("QISHUI_KEY", call(p -> module.signQishuiTicket(keyId, "ticket", p)).code);
    }

    @Test
    public void appleMusicSignInNeedsAnActivityAndResolvesTheToken() throws Exception {
        assertEquals(Boolean.TRUE, call(module::hasAppleMusicSdk).value);
        assertNull(call(module::getYouTubeLoginClient).value);
        // Without a current activity, sign-in rejects at once.
        assertEquals("APPLE_MUSIC_AUTH", call(p -> module.authorizeAppleMusic("dev", p)).code);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resumes the context with a real activity, which the later sign-in attempts start their
        // activity from.
        context.onHostResume(activity);
        String[] tokens = {"user-token", null, " "};
        String[] expected = {"user-token", "APPLE_MUSIC_AUTH", "APPLE_MUSIC_AUTH"};
        for (int i = 0; i < tokens.length; i++) {
            RecordingPromise promise = new RecordingPromise();
            module.authorizeAppleMusic("dev", promise);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("dev", started.getStringExtra("developerToken"));
            // The sign-in answers with the token, is cancelled (no result), or gives a blank one.
            Intent result = tokens[i] == null ? null : new Intent().putExtra("musicUserToken", tokens[i]);
            // Delivers the result through the React context with the request code the module
            // answers and RESULT_OK every time, so only the intent decides the outcome.
            context.onActivityResult(activity, 7935, Activity.RESULT_OK, result);
            // The first case is checked by its resolved value, the others by their rejection code.
            assertEquals(expected[i], i == 0 ? promise.value : promise.code);
        }
    }
}
