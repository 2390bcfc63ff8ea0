package com.tellelor.game;

/**
 * Receives a Google sign-in; a null id means it was cancelled.
 */
public interface GoogleAuthenticatorCallback {
    void onSuccess(String id, String nickname, String displayName, String gender, String birthday, String photo,
            String aboutMe, String email, String scope, String token);
}
