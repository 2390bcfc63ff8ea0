/*
 * Sign-in contract: login reports through a callback; logout and disconnect take no arguments.
 */
package com.tellelor.game;

/**
 * View: GoogleAuthenticator
 */
public interface GoogleAuthenticator {
    public void login(GoogleAuthenticatorCallback callback);
    public void logout();
    public void disconnect();
}
