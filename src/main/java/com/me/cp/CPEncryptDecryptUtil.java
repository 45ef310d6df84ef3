/*
 * Holds one lazily loaded AES key for the process. The first encrypt or decrypt fetches the key
 * from the store through CPLookupUtil's CPDBHandler, or creates and saves one, then caches it as a
 * SecretKeySpec. Each cipher text is a self-contained Base64 string carrying its own IV, so
 * decrypt needs only the same key. generateApiKey shares the SecureRandom but not the key.
 */
package com.me.cp;

import com.me.cp.exception.PAMAPIException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets the provider stores with AES under its own 32 character key, which is made
 * at random and saved the first time it is needed. Null in gives null out.
 */
class CPEncryptDecryptUtil {

    /**
     * GCM authenticates the data, so decrypting text that was altered, or made under another key,
     * throws instead of returning wrong text.
     */
    private static final String CIPHER = "AES/GCM/NoPadding";

    private static final String KEY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final int IV_LENGTH = 12;

    private static CPEncryptDecryptUtil instance = null;

    private SecureRandom secure_random = new SecureRandom();

    private SecretKeySpec secret_key = null;

    private CPEncryptDecryptUtil() {
    }

    public static synchronized CPEncryptDecryptUtil getInstance() {
        if (instance == null) {
            instance = new CPEncryptDecryptUtil();
        }
        return instance;
    }

    /**
     * Base64 of a random IV followed by the cipher text, so one text encrypts differently each
     * time.
     */
    public String encrypt(String plain_text) throws Exception {
        if (plain_text == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        secure_random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, iv));
        byte[] cipher_text = cipher.doFinal(plain_text.getBytes(StandardCharsets.UTF_8));
        // The layout is the 12 IV bytes, then the cipher text with GCM's 16-byte tag appended. A
        // 5-byte text becomes 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipher_text.length).put(iv).put(cipher_text).array());
    }

    public String decrypt(String encrypted_text) throws Exception {
        if (encrypted_text == null) {
            return null;
        }
        byte[] encrypted_bytes = Base64.getDecoder().decode(encrypted_text);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The IV is taken from the first 12 decoded bytes and the rest is decrypted, the reverse
        // of encrypt's layout. Input shorter than that fails.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, encrypted_bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(encrypted_bytes, IV_LENGTH, encrypted_bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * A new random key of 43 URL-safe characters, fit for an HTTP header.
     */
    public String generateApiKey() {
        byte[] key_bytes = new byte[32];
        secure_random.nextBytes(key_bytes);
        // 32 random bytes are 256 bits, and unpadded Base64 needs ceil(256 / 6) = 43 characters
        // for them.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key_bytes);
    }

    /**
     * Synchronized, so two first callers cannot each create and save a different key.
     */
    private synchronized SecretKeySpec getSecretKey() throws PAMAPIException {
        if (secret_key == null) {
            CPDBHandler cp_db_handler = CPLookupUtil.getInstance().getDBHandler();
            String cp_32bit_key = cp_db_handler.getCP32BitKey();
            if (cp_32bit_key == null) {
                StringBuilder new_key = new StringBuilder();
                for (int index = 0; index < 32; index++) {
                    // Each character comes from the 62-character alphabet and is one byte in
                    // UTF-8, so 32 characters make a 32-byte key, which is AES-256.
                    new_key.append(KEY_CHARACTERS.charAt(secure_random.nextInt(KEY_CHARACTERS.length())));
                }
                cp_32bit_key = new_key.toString();
                if (!cp_db_handler.saveCP32BitKey(cp_32bit_key)) {
                    // Throwing here leaves secret_key null, so a later call fetches or creates a
                    // key again.
                    throw new PAMAPIException("Unable to save the encryption key.");
                }
            }
            secret_key = new SecretKeySpec(cp_32bit_key.getBytes(StandardCharsets.UTF_8), "AES");
        }
        return secret_key;
    }
}
