// Device stand-in for Android's hardware-backed AndroidKeyStore, which Robolectric does not have:
// a JCA provider named "AndroidKeyStore" that keeps the AES and EC keys it generates in memory, one
// entry per alias, as the KeyGenParameterSpec the caller passes asks. The host's side of a run
// installs it (Security.addProvider); app code never does.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /** Alias to key entry; lives as long as the process, like the device's store. */
    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Holds only the public key of a generated pair, as the device's self-signed one does. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        /**
         * The encoding is the bare public key rather than an X.509 certificate as on a device, and
         * both verify methods accept any key without checking.
         */
        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "KeyCertificate " + publicKey.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return publicKey; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }
        /** Device keys need no password. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object[] entry = ENTRIES.get(alias);
            if (entry == null) return null;
            return entry[1] == null ? new KeyStore.SecretKeyEntry((SecretKey) entry[0])
                    : new KeyStore.PrivateKeyEntry((PrivateKey) entry[0], new Certificate[] {(Certificate) entry[1]});
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null || entry[1] == null ? null : new Certificate[] {(Certificate) entry[1]};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Certificate) entry[1];
        }
        /**
         * The date is the time of this call, not when the key was made as on a device.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[] {key, chain == null || chain.length == 0 ? null : chain[0]});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded key import");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            // A device's AndroidKeyStore accepts trusted certificate entries; here they throw.
            throw new UnsupportedOperationException("Certificate entries");
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public java.util.Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    private static KeyGenParameterSpec keySpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        return (KeyGenParameterSpec) params;
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom secureRandom) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
            spec = keySpec(params);
            if (secureRandom != null) random = secureRandom;
        }
        @Override protected void engineInit(int keySize, SecureRandom secureRandom) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            // The key is a plain software key whose bytes getEncoded returns, unlike a device key,
            // which gives null; the spec's purposes, block modes and padding are not enforced
            // here.
            SecretKey key = new SecretKeySpec(material, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Object[] {key, null});
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = keySpec(params);
        }
        @Override public KeyPair generateKeyPair() {
            try {
                // Only the spec's parameter spec picks the curve here and its key size is not
                // read, unlike a device, where a size such as 384 selects that curve; the private
                // key returned is also an ordinary exportable one.
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), new KeyCertificate(pair.getPublic())});
                return pair;
            } catch (java.security.GeneralSecurityException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
