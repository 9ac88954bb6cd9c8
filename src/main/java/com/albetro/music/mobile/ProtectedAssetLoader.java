/*
 * Reads app assets that are stored encrypted and gzip-compressed, decrypting them in memory and
 * exposing them as bytes, streams or text. Each encrypted file sits under the asset name plus
 * ".lxenc". decryptAsset checks the header, authenticates and decrypts with AES-GCM, then
 * inflates, and readLimited caps both stages. extractBundle writes the decrypted JavaScript bundle
 * into the code cache and returns its path. openAsset and readAssetText send web-type files
 * through the same decryption and open all other files straight from the asset manager.
 */
package com.albetro.music.mobile;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class ProtectedAssetLoader {
    /**
     * Cap on the bytes read after the 20-byte header, which are ciphertext plus tag. It is 65,552
     * bytes above the inflated cap.
     */
    private static final int MAX_COMPRESSED_ASSET_BYTES = 33619984;

    /**
     * Cap on decompressed output, 33,554,432 bytes. Larger output aborts with an IOException
     * instead of growing the buffer.
     */
    private static final int MAX_INFLATED_ASSET_BYTES = 32 * 1024 * 1024;

    /**
     * Synchronized on the class, so concurrent callers never interleave writes to the shared cache
     * file.
     */
    static synchronized String extractBundle(Context context) {
        File cacheDirectory = new File(context.getCodeCacheDir(), "lx-protected-assets");

        // AtomicFile keeps the previous file as a backup until finishWrite, and failWrite restores
        // it. A half-written bundle is therefore never left behind as the result.
        AtomicFile target = new AtomicFile(new File(cacheDirectory, "index.android.bundle"));

        byte[] bundle = null;

        try {
            bundle = decryptAsset(context, "index.android.bundle");

            FileOutputStream output = target.startWrite();

            try {
                output.write(bundle);

                target.finishWrite(output);
            } catch (IOException | RuntimeException error) {
                // Rolls back the partial write before rethrowing. An IOException is then wrapped
                // below, while a RuntimeException propagates unchanged.
                target.failWrite(output);

                throw error;
            }

            Log.i("ProtectedAssets", "Authenticated preview bundle loaded");

            return target.getBaseFile().getAbsolutePath();
        } catch (IOException error) {
            // Any I/O or authentication failure, including a bad header or tag, surfaces as an
            // unchecked IllegalStateException, and no path is returned.
            throw new IllegalStateException(
                    "Unable to load the protected LX Music bundle",
                    error
            );
        } finally {
            // Zeroes the decrypted bytes whether or not the write succeeded. The copy on disk
            // remains.
            if (bundle != null) {
                Arrays.fill(bundle, (byte) 0);
            }
        }
    }

    // Layout: 8-byte ASCII header, 12-byte GCM IV, then AES-GCM ciphertext of gzip data.
    private static byte[] decryptAsset(Context context, String relativePath)
            throws IOException {
        // Reads "<relativePath>.lxenc" from the APK assets. The plain name itself is never opened
        // here.
        try (
                DataInputStream input = new DataInputStream(
                        context.getAssets().open(relativePath + ".lxenc")
                )
        ) {
            byte[] magic = new byte[8];
            byte[] iv = new byte[12];

            input.readFully(magic);

            // The 8 bytes must be exactly "LXASSET2" in ASCII, or the file is rejected before any
            // decryption.
            if (!"LXASSET2".equals(
                    new String(magic, StandardCharsets.US_ASCII)
            )) {
                throw new IOException("Invalid protected asset header");
            }

            input.readFully(iv);

            byte[] ciphertext = readLimited(input, MAX_COMPRESSED_ASSET_BYTES);

            // 16 bytes is the 128-bit tag length set below, so anything shorter cannot even hold
            // the tag.
            if (ciphertext.length < 16) {
                throw new IOException("Truncated protected asset");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Base64.decode("REPLACE_WITH_BASE64_ASSET_KEY", Base64.NO_WRAP), "AES"),
                    new GCMParameterSpec(128, iv)
            );

            // Binds the relative path as associated data. Ciphertext copied under another asset
            // name fails authentication instead of decrypting.
            cipher.updateAAD(
                    ("LXASSET2\n" + relativePath)
                            .getBytes(StandardCharsets.UTF_8)
            );

            // doFinal verifies the tag before returning. A mismatch throws AEADBadTagException,
            // which is a GeneralSecurityException and is rewrapped as an IOException below.
            byte[] plaintext = cipher.doFinal(ciphertext);

            try (
                    InputStream inflater = new GZIPInputStream(
                            new ByteArrayInputStream(plaintext)
                    )
            ) {
                return readLimited(inflater, MAX_INFLATED_ASSET_BYTES);
            } finally {
                // Zeroes the intermediate plaintext after inflating, including when inflation
                // throws.
                Arrays.fill(plaintext, (byte) 0);
            }
        } catch (GeneralSecurityException error) {
            throw new IOException("Protected asset authentication failed", error);
        }
    }

    /**
     * Always true as written, so openAsset always decrypts the listed extensions.
     */
    static boolean isDecryptionEnabled() {
        return true;
    }

    static InputStream openAsset(Context context, String relativePath)
            throws IOException {
        // Only .html, .js, .mjs and .css names are decrypted, and each needs a ".lxenc"
        // counterpart. For example, "web/app.js" reads "web/app.js.lxenc", while "img/logo.png"
        // opens directly. A decrypted asset is held whole in memory.
        if (isDecryptionEnabled()
                && (
                relativePath.endsWith(".html")
                        || relativePath.endsWith(".js")
                        || relativePath.endsWith(".mjs")
                        || relativePath.endsWith(".css")
        )
        ) {
            return new ByteArrayInputStream(decryptAsset(context, relativePath));
        }

        return context.getAssets().open(relativePath);
    }

    /**
     * Reads to end of stream and checks the cap before each append. The check subtracts the bytes
     * already held, so it cannot overflow. With 10 bytes of room left, a 16 KiB read throws.
     */
    private static byte[] readLimited(InputStream input, int maximumBytes)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];

        int count;

        while ((count = input.read(buffer)) != -1) {
            if (count > maximumBytes - output.size()) {
                throw new IOException("Protected asset exceeds size limit");
            }

            output.write(buffer, 0, count);
        }

        return output.toByteArray();
    }

    /**
     * Decodes the whole asset as UTF-8 through openAsset, so web files are decrypted first. Both
     * streams close through try-with-resources.
     */
    public static String readAssetText(Context context, String relativePath)
            throws IOException {
        try (
                InputStream input = openAsset(context, relativePath);
                ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
