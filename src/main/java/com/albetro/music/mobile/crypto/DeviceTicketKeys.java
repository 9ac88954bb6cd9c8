/*
 * Manages per-ID EC signing keys in the Android Keystore. createCertificateRequest generates a
 * P-256 key pair under an alias derived from a 32-character hex ID and returns a hand-built
 * PKCS#10 request signed by that key, as Base64 of the PEM text. signTicket later signs strings
 * with the same key, and deleteKey removes it. encodeDer assembles the DER structures, and
 * signData produces each SHA-256 ECDSA signature.
 */
package com.albetro.music.mobile.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

import javax.security.auth.x500.X500Principal;

abstract class DeviceTicketKeys {
  private static final byte[] ecPublicKeyOid = new byte[] {
    0x06,
    0x08,
    0x2a,
    (byte) 0x86,
    0x48,
    (byte) 0xce,
    0x3d,
    0x04,
    0x03,
    0x02,
  };

  /**
   * Accepts exactly 32 lowercase hex characters and throws IllegalArgumentException otherwise, so
   * a malformed ID never reaches the Keystore.
   */
  private static String keyAlias(String keyId) {
    if (!keyId.matches("[a-f0-9]{32}")) {
      throw new IllegalArgumentException("Invalid key ID");
    }
    return "lx-qishui-ticket-" + keyId;
  }

  static String createCertificateRequest(String keyId)
    throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      SignatureException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_EC,
      "AndroidKeyStore"
    );
    generator.initialize(
      new KeyGenParameterSpec.Builder(
        keyAlias(keyId),
        KeyProperties.PURPOSE_SIGN
      )
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build()
    );
    // The private key stays in the Keystore; only the public key's encoded SubjectPublicKeyInfo is
    // copied into the request.
    KeyPair pair = generator.generateKeyPair();
    byte[] subject = new X500Principal("O=,OU=,CN=bd-ticket-guard").getEncoded();
    // CertificationRequestInfo: a SEQUENCE of version INTEGER 0, the subject name, the public key
    // info and an empty context-tagged attributes field.
    byte[] info = encodeDer(
      0x30,
      new byte[] { 0x02, 0x01, 0x00 },
      subject,
      pair.getPublic().getEncoded(),
      new byte[] { (byte) 0xa0, 0x00 }
    );
    // The signature algorithm SEQUENCE holds only the byte table above, with no parameters field.
    byte[] algorithm = encodeDer(
      0x30,
      ecPublicKeyOid
    );
    byte[] signature = signData(pair.getPrivate(), info);
    // The request is SEQUENCE{info, algorithm, BIT STRING}. The leading 0x00 in the BIT STRING
    // states that there are no unused bits before the signature bytes.
    byte[] der = encodeDer(
      0x30,
      info,
      algorithm,
      encodeDer(0x03, new byte[] { 0x00 }, signature)
    );
    String encoded = Base64.encodeToString(der, Base64.NO_WRAP);
    StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE REQUEST-----\n");
    // PEM body lines are 64 characters long; for example, 150 Base64 characters give lines of 64,
    // 64 and 22.
    for (int index = 0; index < encoded.length(); index += 64) {
      pem.append(encoded, index, Math.min(index + 64, encoded.length()));
      pem.append('\n');
    }
    pem.append("-----END CERTIFICATE REQUEST-----\n");
    // The PEM text is Base64-encoded once more, so callers receive a single line.
    return Base64.encodeToString(
      pem.toString().getBytes(StandardCharsets.UTF_8),
      Base64.NO_WRAP
    );
  }

  /**
   * Concatenates the items under one tag with a definite length. Below 128 the length is one byte;
   * 128 to 255 is 0x81 followed by the byte; from 256 it is 0x82 followed by the high and low
   * byte. For example, 300 becomes 0x82 0x01 0x2C, because write keeps only the low eight bits.
   */
  private static byte[] encodeDer(int tag, byte[]... items) {
    int length = 0;
    for (byte[] item : items) {
      length += item.length;
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(tag);
    if (length >= 0x100) {
      output.write(0x82);
      output.write(length >> 8);
    } else if (length >= 0x80) {
      output.write(0x81);
    }
    output.write(length);
    for (byte[] item : items) {
      output.write(item, 0, item.length);
    }
    return output.toByteArray();
  }

  private static KeyStore loadKeyStore()
    throws IOException,
      KeyStoreException,
      NoSuchAlgorithmException,
      CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    return keyStore;
  }

  static void deleteKey(String keyId)
    throws IOException,
      KeyStoreException,
      NoSuchAlgorithmException,
      CertificateException {
    loadKeyStore().deleteEntry(keyAlias(keyId));
  }

  static String signTicket(String keyId, String ticket)
    throws IOException,
      InvalidKeyException,
      KeyStoreException,
      NoSuchAlgorithmException,
      SignatureException,
      UnrecoverableKeyException,
      CertificateException {
    // getKey returns null when no entry exists for the ID, and signData reports that as
    // IllegalStateException.
    PrivateKey key = (PrivateKey) loadKeyStore().getKey(keyAlias(keyId), null);
    return Base64.encodeToString(
      signData(key, ticket.getBytes(StandardCharsets.UTF_8)),
      Base64.NO_WRAP
    );
  }

  /**
   * Returns the DER-encoded ECDSA signature over the SHA-256 digest of data.
   */
  private static byte[] signData(PrivateKey key, byte[] data)
    throws InvalidKeyException,
      NoSuchAlgorithmException,
      SignatureException {
    if (key == null) {
      throw new IllegalStateException("Ticket key unavailable");
    }
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }
}
