package com.tellelor.util;

/**
 * Reversible encryption to printable ASCII text.
 */
public interface Crypto {
    String encrypt(String text) throws Exception;

    String decrypt(String text) throws Exception;
}
