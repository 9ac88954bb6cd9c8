package com.albetro.music.mobile.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Failures are printed and turned into "", as RsaCipher's are. mode is a full transformation
 * string for Cipher.getInstance; an ECB mode takes no iv.
 */
public abstract class AesCipher {

    private static Cipher init(int operation, String key, String iv, String mode) throws Exception {
        Cipher cipher = Cipher.getInstance(mode);
        SecretKeySpec secret = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
        if (mode.contains("/ECB/")) {
            cipher.init(operation, secret);
        } else {
            cipher.init(operation, secret, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
        }
        return cipher;
    }

    public static String encrypt(String content, String key, String iv, String mode) {
        try {
            // content is Base64 plain bytes; the output is Base64 with no line breaks.
            byte[] cipherData = init(Cipher.ENCRYPT_MODE, key, iv, mode).doFinal(Base64.decode(content, Base64.DEFAULT));
            return new String(Base64.encode(cipherData, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decrypt(String content, String key, String iv, String mode) {
        try {
            byte[] plainData = init(Cipher.DECRYPT_MODE, key, iv, mode).doFinal(Base64.decode(content, Base64.DEFAULT));
            return new String(plainData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
