/*
 * Keeps one JSON string per account name encrypted at rest. An AES-256-GCM key lives in the
 * Android Keystore under an alias derived from the account name, and the ciphertext and its IV sit
 * as Base64 in a private SharedPreferences file for that account. saveAccountFor creates the key
 * on first use and writes both values in one commit, or clears the file when given null.
 * loadAccountFor reads the values back and decrypts them with the existing key only. The
 * parameterless pair fixes the account name to "subsonic".
 */
package com.albetro.music.mobile.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

abstract class AccountCredentialStore {
  /**
   * Returns the Keystore key for the account, generating a 256-bit GCM key with no padding only
   * when create is true. With create false, a missing alias raises IllegalStateException instead
   * of producing a fresh key that could not decrypt data saved earlier.
   */
  private static SecretKey getAccountKey(
    String accountName,
    boolean create
  ) throws IOException,
    InvalidAlgorithmParameterException,
    KeyStoreException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    UnrecoverableKeyException,
    CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // A KeyStore must be loaded before any lookup, and the Android Keystore takes no stream or
    // password.
    keyStore.load(null);
    // Alias example: account "subsonic" gives "lx-subsonic-account", so each account name has its
    // own key.
    String alias = "lx-" + accountName + "-account";
    if (keyStore.containsAlias(alias)) {
      return (SecretKey) keyStore.getKey(alias, null);
    }
    if (!create) {
      throw new IllegalStateException("Account key is unavailable");
    }

    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore"
    );
    generator.init(
      new KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    );
    return generator.generateKey();
  }

  @Nullable
  static String loadAccount(Context context)
    throws IOException,
      InvalidAlgorithmParameterException,
      InvalidKeyException,
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      UnrecoverableKeyException,
      CertificateException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {
    return loadAccountFor(context, "subsonic");
  }

  @Nullable
  static String loadAccountFor(
    Context context,
    String accountName
  ) throws IOException,
    InvalidAlgorithmParameterException,
    InvalidKeyException,
    KeyStoreException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    UnrecoverableKeyException,
    CertificateException,
    BadPaddingException,
    IllegalBlockSizeException,
    NoSuchPaddingException {
    // Returns null when nothing was saved, or after saveAccountFor cleared the file.
    SharedPreferences prefs = getCredentialPrefs(context, accountName);
    String encrypted = prefs.getString("account", null);
    if (encrypted == null) {
      return null;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV comes from the same save as the ciphertext, and the 128-bit tag length matches what
    // the Keystore uses for GCM encryption by default. A mismatched key or IV, or altered
    // ciphertext, makes doFinal throw BadPaddingException.
    cipher.init(
      Cipher.DECRYPT_MODE,
      getAccountKey(accountName, false),
      new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP))
    );
    byte[] plaintext = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
    return new String(plaintext, StandardCharsets.UTF_8);
  }

  /**
   * One file per account, for example "subsonic-credentials". Load and save both go through here,
   * so they always address the same file.
   */
  private static SharedPreferences getCredentialPrefs(Context context, String accountName) {
    return context.getSharedPreferences(accountName + "-credentials", Context.MODE_PRIVATE);
  }

  static void saveAccount(Context context, @Nullable String json)
    throws IOException,
      InvalidAlgorithmParameterException,
      InvalidKeyException,
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      UnrecoverableKeyException,
      CertificateException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {
    saveAccountFor(context, "subsonic", json);
  }

  static void saveAccountFor(
    Context context,
    String accountName,
    @Nullable String json
  ) throws IOException,
    InvalidAlgorithmParameterException,
    InvalidKeyException,
    KeyStoreException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    UnrecoverableKeyException,
    CertificateException,
    BadPaddingException,
    IllegalBlockSizeException,
    NoSuchPaddingException {
    SharedPreferences.Editor editor = getCredentialPrefs(context, accountName).edit();
    // Null clears the whole file, removing the ciphertext and IV together; the Keystore key itself
    // stays in place.
    if (json == null) {
      editor.clear();
    } else {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Initialising without parameters lets the Keystore pick a fresh random IV for each save.
      // That IV must be read back with getIV and stored beside the ciphertext, or the data cannot
      // be decrypted.
      cipher.init(Cipher.ENCRYPT_MODE, getAccountKey(accountName, true));
      editor.putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
      byte[] ciphertext = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
      editor.putString("account", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
    }
    // commit writes synchronously and reports failure, so a failed write surfaces as an exception
    // instead of passing silently.
    if (!editor.commit()) {
      throw new IllegalStateException("Account storage is unavailable");
    }
  }
}
