package com.tellelor.game;

/**
 * Receives a Facebook sign-in; a null or empty token means it was cancelled.
 */
public interface FacebookAuthenticatorCallback {
    void onSuccess(String accessToken);
}
