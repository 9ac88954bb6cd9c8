/*
 * Turns a device identifier into a salted SHA-256 hex fingerprint, or null when the identifier is
 * missing or unusable. The identifier is lower-cased, checked against a hex pattern and a reject
 * list, then joined with a fixed label and the caller's salt before hashing.
 */
package com.albetro.music.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

abstract class DeviceHashes {
    static String computeDeviceHash(String machineSalt, String deviceId)
            throws NoSuchAlgorithmException {
        if (deviceId == null) {
            return null;
        }

        String normalizedDeviceId = deviceId.toLowerCase(Locale.ROOT);

        // Only 1 to 16 hex digits pass. An all-zero value and one fixed value are also rejected,
        // so those identifiers yield null instead of a shared hash.
        if (!normalizedDeviceId.matches("[0-9a-f]{1,16}")
                || normalizedDeviceId.matches("0+")
                || normalizedDeviceId.equals("9774d56d682e549c")) {
            return null;
        }

        // Newlines keep the three parts distinct in the hashed input. machineSalt is concatenated
        // as is, so a null salt becomes the text "null".
        String seed = "LX-TEST-DEVICE-1\n" + machineSalt + "\n" + normalizedDeviceId;
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(seed.getBytes(StandardCharsets.UTF_8));

        StringBuilder hex = new StringBuilder(64);

        // Each byte gives two lowercase hex digits, high nibble first. The shift and mask keep
        // negative bytes in 0..15, so byte -1 becomes "ff" and 32 digest bytes give exactly 64
        // characters.
        for (byte value : digest) {
            hex.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            hex.append(Character.forDigit(value & 0x0f, 16));
        }

        return hex.toString();
    }
}
