package com.tellelor.game;

/**
 * The platform's Facebook sign-in and sharing.
 */
public interface FacebookAuthenticator {
    void login(FacebookAuthenticatorCallback callback);

    void logout();

    void shareScreenShot(byte[] png);

    void shareLink(String url, String quote);
}
