package com.velrino.VPN;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives the password of a stored certificate file from the device's id and the certificate's
 * salt, so the file can be opened again on this device without asking the user.
 */
public abstract class PasswordDerivation {
    private static final int ITERATIONS = 10000;

    /**
     * With fillSalt the salt is first filled with random bytes (a new certificate). The same seed
     * and salt always give the same password.
     */
    public static char[] derivePassword(UUID seed, byte[] salt, boolean fillSalt) {
        if (fillSalt) {
            new SecureRandom().nextBytes(salt);
        }
        ByteBuffer id = ByteBuffer.allocate(16);
        id.putLong(seed.getMostSignificantBits()).putLong(seed.getLeastSignificantBits());
        char[] secret = Base64.getEncoder().withoutPadding().encodeToString(id.array()).toCharArray();
        try {
            PBEKeySpec spec = new PBEKeySpec(secret, salt, ITERATIONS, 192);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            // Hex digits, so the password has both letters and digits.
            StringBuilder password = new StringBuilder();
            for (byte b : key) {
                password.append(String.format("%02x", b));
            }
            return password.toString().toCharArray();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("password derivation unavailable", e);
        }
    }
}
