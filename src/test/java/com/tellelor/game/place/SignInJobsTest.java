package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.button;
import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.label;
import static com.tellelor.game.RunningClient.logInToLobby;
import static com.tellelor.game.RunningClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.RunningClient;
import com.tellelor.game.UI;
import com.tellelor.signin.SignInStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Google and Facebook sign-in and sharing, in the desktop client started with the sign-in
 * stand-in (the game.signin setting), against a fresh stand-in server each.
 */
class SignInJobsTest extends AgainstStandIn {
    @BeforeAll
    static void settings() {
        // Read when the desktop start is made, so it is set first.
        System.setProperty("game.signin", "hoa");
    }

    @Test
    void googleSignInOpensTheLobbyAsTheNamedAccount() throws Exception {
        waitFor(() -> click(button(App.getString("LOGIN_GOOGLE"))));
        waitFor(() -> UI.currentPlace instanceof Lobby && label("hoa") != null);
        assertEquals("hoa", App.getCPlayer().getNickName());
    }

    @Test
    void facebookSignInOpensTheLobbyAsTheNamedAccount() throws Exception {
        waitFor(() -> click(button(App.getString("LOGIN_FACEBOOK"))));
        waitFor(() -> UI.currentPlace instanceof Lobby && label("hoa") != null);
        assertEquals("hoa", App.getCPlayer().getNickName());
    }

    @Test
    void theMenuSharesTheScreenOnFacebook() throws Exception {
        logInToLobby("demo", "123456");
        waitFor(() -> click(((Lobby) UI.currentPlace).menuButton));
        waitFor(() -> click(label(App.getString("SHARE_SCREEN"))));
        File posts = ((SignInStandIn) App.instance.getFacebookAuthenticator()).posts;
        File screen = new File(posts, "screen-1.png");
        waitFor(() -> screen.length() > 0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(screen.toPath()), 4));
    }
}
