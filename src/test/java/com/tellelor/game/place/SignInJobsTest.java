/*
 * Drives the running desktop client through Google and Facebook sign-in and through sharing on
 * Facebook, checking the outcome in the client's player, the widgets on screen and the files the
 * SignInStandIn authenticator writes into its posts folder. Each step is a click or a check handed
 * to waitFor. The two sharing tests first log in with a nickname and password. The profile test
 * first seeds the server with Backstage and Operator, so that the client has a hand and two
 * achievements to show.
 */
package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.button;
import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.findAll;
import static com.tellelor.game.RunningClient.label;
import static com.tellelor.game.RunningClient.logInToLobby;
import static com.tellelor.game.RunningClient.onRender;
import static com.tellelor.game.RunningClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.kotcrab.vis.ui.widget.VisImage;

import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.RunningClient;
import com.tellelor.game.UI;
import com.tellelor.server.Backstage;
import com.tellelor.server.Operator;
import com.tellelor.signin.SignInStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Google and Facebook sign-in and sharing, in the desktop client started with the sign-in
 * stand-in (the game.signin setting), against a fresh stand-in server each.
 */
class SignInJobsTest extends AgainstStandIn {
    /**
     * Static, so it runs once before every test in the class; "hoa" is also the nickname both
     * sign-in tests then expect in the lobby.
     */
    @BeforeAll
    static void settings() {
        // Read when the desktop start is made, so it is set first.
        System.setProperty("game.signin", "hoa");
    }

    @Test
    void googleSignInOpensTheLobbyAsTheNamedAccount() throws Exception {
        waitFor(() -> click(button(App.getString("LOGIN_GOOGLE"))));
        // Waits for the Lobby place and also for a label showing the nickname, so the assertion
        // below reads the player only once the lobby has drawn it.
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
        // A password login here keeps the sharing check apart from the social sign-in paths.
        logInToLobby("demo", "123456");
        waitFor(() -> click(((Lobby) UI.currentPlace).menuButton));
        waitFor(() -> click(label(App.getString("SHARE_SCREEN"))));
        // The cast holds only because the game.signin setting makes the client use SignInStandIn
        // as its Facebook authenticator.
        File posts = ((SignInStandIn) App.instance.getFacebookAuthenticator()).posts;
        File screen = new File(posts, "screen-1.png");
        // File.length is 0 while the file is missing or still empty, so this waits until the
        // screenshot has content.
        waitFor(() -> screen.length() > 0);
        // The first four bytes of every PNG file are 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(screen.toPath()), 4));
    }

    @Test
    void aProfileShowsTheAchievementsAndOneSharesItsHandOnFacebook() throws Exception {
        // Hand 42 of poker, recorded for demo, is the id that must come back as pk in the shared
        // link below.
        Backstage.endHand(server, "demo", "poker", 500, 42);
        Operator operator = new Operator(server);
        operator.run("ACHM_ACHIEVED demo poker WIN_10 5000 Thắng 10 ván");
        operator.run("ACHM_ACHIEVED demo 1 WIN_5 1000 Thắng 5 ván");
        logInToLobby("minh", "123456");
        PlayerProfileDialog profile = RunningClient.openProfile("Người chơi Demo");
        // The thumbnails are the images inside this profile dialog whose parent is a
        // HorizontalGroup, one for each of the two achievements seeded above.
        List<VisImage> thumbnails = onRender(() -> findAll(VisImage.class, i -> i.isDescendantOf(profile) && i.getParent() instanceof HorizontalGroup));
        assertEquals(2, thumbnails.size());
        waitFor(() -> click(thumbnails.get(0)));
        // The "Thắng 10 ván" label confirms that the first thumbnail is the poker achievement,
        // tying the share to hand 42.
        waitFor(() -> label("Thắng 10 ván") != null && click(button(App.getString("SHARE_ON_FB"))));
        File posts = ((SignInStandIn) App.instance.getFacebookAuthenticator()).posts;
        waitFor(() -> posts.listFiles((folder, name) -> name.startsWith("link-")).length == 1);
        String link = Files.readString(posts.listFiles((folder, name) -> name.startsWith("link-"))[0].toPath());
        // The link must name the server's own port, hand 42 and game poker, followed by a newline;
        // link is passed as the failure message.
        assertTrue(link.startsWith("http://127.0.0.1:" + server.getPort() + "/replay.jsp?pk=42&gameId=poker\n"), link);
    }
}
