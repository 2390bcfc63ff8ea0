package com.tellelor.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the key the client shares with the server, written as Base64 of the random IV
 * followed by the cipher text. It keeps the saved login and signs the device activation; text
 * that was not made with the key fails to decrypt.
 */
public class CryptoImpl implements Crypto {
    private static final int IV_LENGTH = 12;
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "tellelor.game.k1".getBytes(StandardCharsets.US_ASCII), "AES");
    private final SecureRandom random = new SecureRandom();

    @Override
    public String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    @Override
    public String decrypt(String text) throws Exception {
        byte[] data = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
