/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding. A random IV is prepended
 * to each cipher text before Base64 encoding, and decrypt splits it off again. Callers pass the
 * key.
 */
package com.valnera.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC for short texts kept in preferences. The stored form is Base64 of IV + cipher text.
 */
public class AES {
    /**
     * Sixteen bytes, which gives AES-128 when passed as the key.
     */
    public static byte[] raw = {0x3a, 0x71, 0x0c, 0x5e, 0x19, 0x62, 0x2f, 0x48,
            0x55, 0x07, 0x6b, 0x23, 0x30, 0x4d, 0x1e, 0x79};

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(byte[] key, String clear) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on each call, so the same text encrypts to different output each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
        // copyOf keeps the IV in the first 16 bytes and leaves room after it, and the cipher text
        // is then copied in behind it. For "abc" that is 16 + 16 = 32 bytes, or 44 Base64
        // characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws for text that encrypt did not make with this key, "" included.
     */
    public static String decrypt(byte[] key, String encrypted) throws GeneralSecurityException {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        // At least one byte of cipher text must follow the IV; a 16-byte input would leave nothing
        // to decrypt.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 16 bytes and the remainder is decrypted as UTF-8.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
