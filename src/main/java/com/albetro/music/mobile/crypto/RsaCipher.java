/*
 * Static RSA helpers that exchange Base64 text with callers. Keys arrive as trimmed Base64 (PKCS#8
 * for private, X.509 for public), and the padding scheme comes from the caller's transformation
 * string. Any exception is printed and turned into an empty string or a null key pair rather than
 * thrown.
 */
package com.albetro.music.mobile.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public abstract class RsaCipher {

    public static String decryptRsa(String content, String privateKeyText, String mode) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The key is Base64 PKCS#8 with its ends trimmed. mode is a full transformation string
            // for Cipher.getInstance.
            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKeyText.trim().getBytes(), Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance(mode);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] cipherData = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            // Plaintext bytes are decoded with the platform default charset, not a fixed one.
            return new String(cipherData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a failure, so callers cannot tell an error from an empty plaintext.
        return "";
    }

    public static String encryptRsa(String content, String publicKey, String mode) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The public key text is X.509 SubjectPublicKeyInfo in Base64, trimmed like the
            // private key.
            PublicKey pubKey = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.trim().getBytes(), Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance(mode);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // content is itself Base64 and is decoded before encryption. The output is Base64 with
            // no line breaks.
            byte[] cipherData = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            return new String(Base64.encode(cipherData, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // Uses a 2048-bit modulus; the method returns null if generation fails.
            kpg.initialize(2048);
            keyPair = kpg.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyPair;
    }
}
