/*
 * Derives one AES key in the constructor and reuses it for every call. encrypt and decrypt share
 * one layout: a 12-byte IV, then the ciphertext with its 16-byte GCM tag appended. Output is
 * therefore always 28 bytes longer than input.
 */
package com.zalralix.telephony.uc.services.amdocs;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption: the key is derived once with PBKDF2 from the password and salt, and
 * each message is sealed with AES-GCM under a fresh IV stored in front of the output. Decrypting
 * data that was altered or sealed under another key throws.
 */
public class EncryptionService {
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 128;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    public EncryptionService(char[] password, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with 10000 HMAC-SHA1 rounds yields 16 key bytes; the same password and salt
        // always give the same key, so decrypting needs the same salt.
        byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)).getEncoded();
        mKey = new SecretKeySpec(key, "AES");
    }

    public byte[] encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for each message; GCM must never reuse an IV under the same key.
        mRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(data);
        // For example, 5 input bytes seal to 5 + 16 = 21 bytes, and prepending the IV gives 33.
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        // 28 bytes is the shortest valid input: an IV and a tag around empty plaintext.
        if (data == null || data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalArgumentException("Data too short to decrypt.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV comes from the first 12 bytes. The tag is checked over the rest before any
        // plaintext is returned, and a mismatch throws.
        cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
