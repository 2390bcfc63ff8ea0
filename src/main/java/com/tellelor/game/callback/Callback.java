package com.tellelor.game.callback;

/**
 * An action run later, for example by a button or when a dialog closes. Callers report what it
 * throws.
 */
public interface Callback {
    void call() throws Exception;
}
