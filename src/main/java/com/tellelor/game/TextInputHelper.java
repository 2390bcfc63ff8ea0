package com.tellelor.game;

/**
 * The platform's native text input, where it has one.
 */
public interface TextInputHelper {
}
