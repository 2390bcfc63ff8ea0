package com.tellelor.signin;

import com.tellelor.game.FacebookAuthenticator;
import com.tellelor.game.FacebookAuthenticatorCallback;
import com.tellelor.game.GoogleAuthenticator;
import com.tellelor.game.GoogleAuthenticatorCallback;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A stand-in for the Google and Facebook sign-in services and for posting to Facebook, not the
 * real ones: nothing is asked of Google or Facebook. Signing in hands back, at once, the account
 * it was made with (the desktop start's game.signin setting): to Google as its id, nickname and
 * display name, to Facebook as its access token, which the stand-in game server takes as the
 * Facebook user. Signing out ends it. What would be posted (a link with its quote, or a
 * screenshot) is kept as a file in a folder of its own, and where is printed.
 */
public class SignInStandIn implements GoogleAuthenticator, FacebookAuthenticator {
    private final String account;
    /** The folder that keeps what would be posted. */
    public final File posts;
    private String signedIn;
    private int postCount;

    public SignInStandIn(String account) {
        this.account = account;
        try {
            posts = Files.createTempDirectory("facebook-posts-").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void login(GoogleAuthenticatorCallback callback) {
        signedIn = account;
        callback.onSuccess(account, account, account, "", "", "", "", "", "", "");
    }

    @Override
    public void login(FacebookAuthenticatorCallback callback) {
        signedIn = account;
        callback.onSuccess(account);
    }

    @Override
    public void logout() {
        System.out.println("Signed out: " + signedIn);
        signedIn = null;
    }

    @Override
    public void disconnect() {
        logout();
    }

    @Override
    public void shareLink(String url, String quote) {
        keep("link-", ".txt", (url + "\n" + quote + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void shareScreenShot(byte[] png) {
        keep("screen-", ".png", png);
    }

    private synchronized void keep(String prefix, String suffix, byte[] content) {
        File file = new File(posts, prefix + (++postCount) + suffix);
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("Would post to Facebook as " + signedIn + ": " + file);
    }
}
