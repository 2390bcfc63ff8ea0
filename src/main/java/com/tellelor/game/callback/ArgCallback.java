package com.tellelor.game.callback;

/**
 * An action run later with one value, for example the body of a finished download.
 */
public interface ArgCallback<T> {
    void call(T arg) throws Exception;
}
