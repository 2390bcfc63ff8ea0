/*
 * Drives the login screen of a running desktop client through logging in, refusals, registration
 * with a captcha, an OTP password reset, leaving the lobby and losing the server. Each test uses
 * the server field from the base class and the RunningClient helpers. Reads and changes to actors
 * go through onRender on the render thread. waitFor is used wherever the client reacts
 * asynchronously.
 */
package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.alertShows;
import static com.tellelor.game.RunningClient.button;
import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.find;
import static com.tellelor.game.RunningClient.label;
import static com.tellelor.game.RunningClient.logIn;
import static com.tellelor.game.RunningClient.onRender;
import static com.tellelor.game.RunningClient.typeAndClick;
import static com.tellelor.game.RunningClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.JavaExApp;
import com.tellelor.game.RunningClient;
import com.tellelor.game.UI;
import com.tellelor.game.core.Room;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.util.StringUtil;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the login screen, run in the desktop client against a fresh stand-in server each.
 */
class GateJobsTest extends AgainstStandIn {
    @Test
    void startShowsTheLoginScreenWithTheServersAppData() throws Exception {
        // The login screen must be up with a validatable field and a register button, and with no
        // Google or Facebook login buttons.
        assertTrue(onRender(() -> UI.currentPlace instanceof Gate
                && find(VisValidatableTextField.class, f -> true) != null
                && button(App.getString("REGISTER")) != null
                && button(App.getString("LOGIN_GOOGLE")) == null && button(App.getString("LOGIN_FACEBOOK")) == null));
        assertTrue(App.instance.policyString.startsWith("Điều khoản"));

        // A page the server doesn't have reaches the caller as null and gives its connection back.
        ConnectionPool pool = ((JavaExApp) App.instance).client.connectionPool();
        // Counts the connections in use before the request. The count must come back after the
        // failed page, which shows its connection was returned to the pool.
        int inUse = pool.connectionCount() - pool.idleConnectionCount();
        CompletableFuture<String> page = new CompletableFuture<>();
        // loadUrl hands its result to the callback, so the future completes with the page text,
        // which here is null.
        App.instance.loadUrl(App.instance.getServerHttpURL() + "/no_such_page.jsp", page::complete);
        assertNull(page.get(10, TimeUnit.SECONDS));
        waitFor(() -> pool.connectionCount() - pool.idleConnectionCount() == inUse);

        // Minimised, the window has no size; restored, it lays the login screen out as before.
        Vector2 login = onRender(() -> button(App.getString("LOGIN")).localToStageCoordinates(new Vector2()));
        onRender(() -> {
            App.instance.resize(0, 0);
            App.instance.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            return null;
        });
        // The login button must be back at the same stage coordinates after the zero-size resize.
        assertEquals(login, onRender(() -> button(App.getString("LOGIN")).localToStageCoordinates(new Vector2())));
    }

    @Test
    void logInOpensTheLobbyWithTheNameAndBalance() throws Exception {
        logIn("demo", "123456");
        waitFor(() -> UI.currentPlace instanceof Lobby && label("Người chơi Demo") != null);
        assertEquals(StringUtil.formatMoney(1_000_000), onRender(() ->
                ((TextButton) App.getStage().getRoot().findActor("cplayerStarBalance")).getText().toString()));
    }

    @Test
    void aWrongPasswordIsRefusedWithAnAlert() throws Exception {
        String text = "Tên đăng nhập hoặc mật khẩu không đúng";
        logIn("demo", "wrong-password");
        waitFor(() -> alertShows(text));
        assertTrue(onRender(() -> UI.currentPlace instanceof Gate));
        // One line, as wide as the text itself plus 8.
        Label label = onRender(() -> label(text));
        // One line means all glyph runs share a single y.
        assertEquals(1, onRender(() -> lines(label)));
        float width = onRender(() -> new GlyphLayout(label.getStyle().font, text).width);
        // The expected width is the text's measured width truncated to an int, plus 8, with a
        // tolerance of 1. For example, a 150.6-wide text gives 158.
        assertEquals((int) width + 8, onRender(label::getWidth), 1);
    }

    @Test
    void aMessageLongerThanTheCapWrapsAtTheCap() throws Exception {
        // Eight copies of the sentence, trimmed, are far wider than either cap.
        String text = "Mất kết nối tới máy chủ, vui lòng đăng nhập lại. ".repeat(8).trim();
        onRender(() -> UI.alert(text, 0));
        waitFor(() -> alertShows(text));
        Label label = onRender(() -> label(text));
        // The cap is 800 in landscape and 600 otherwise. The label takes the full cap, and no run
        // may be wider than it.
        assertEquals(App.landscapeMode ? 800 : 600, onRender(label::getWidth), 1);
        assertTrue(onRender(() -> lines(label)) > 1);
        for (GlyphLayout.GlyphRun run : onRender(() -> label.getGlyphLayout().runs)) {
            assertTrue(run.width <= label.getWidth());
        }
    }

    /**
     * The lines a label's text stands on.
     */
    private static long lines(Label label) {
        // Runs on one line share a y, so counting distinct y values gives the line count. Two runs
        // at y 0 and one at y -20 give 2.
        return Arrays.stream(label.getGlyphLayout().runs.toArray(GlyphLayout.GlyphRun.class)).map(run -> run.y).distinct().count();
    }

    @Test
    void anEmptyNameIsRefusedByTheForm() throws Exception {
        logIn("", "123456");
        // There is no change to wait for, so a fixed pause gives the client time to act before the
        // test checks that nothing happened.
        Thread.sleep(500);
        assertFalse(onRender(() -> find(VisValidatableTextField.class, f -> true).isInputValid()));
        assertTrue(onRender(() -> UI.currentPlace instanceof Gate));
        // Either no socket was opened or it is closed, so the form stopped the login before any
        // request was sent.
        assertTrue(onRender(() -> App.instance.ws == null || !App.instance.ws.isOpen()));
    }

    @Test
    void registeringWithTheCaptchaLogsInAndAsksToRefineTheProfile() throws Exception {
        waitFor(() -> click(button(App.getString("REGISTER"))));
        // The captcha has loaded once its client id is no longer 0; the server needs that id to
        // give the answer.
        waitFor(() -> find(CaptchaTable.class, c -> c.getClientId() != 0) != null);
        long clientId = onRender(() -> find(CaptchaTable.class, c -> true).getClientId());
        RegistrationDialog dialog = onRender(() -> find(RegistrationDialog.class, d -> true));
        // Name, password, confirmation and the captcha as the image shows it.
        typeAndClick(dialog, "EXECUTE", "newbie", "secret77", "secret77", server.captchaText(clientId));

        waitFor(() -> UI.currentPlace instanceof Lobby && find(RefineProfileDialog.class, d -> true) != null);
        RefineProfileDialog refine = onRender(() -> find(RefineProfileDialog.class, d -> true));
        typeAndClick(refine, "UPDATE", "Người Mới");
        waitFor(() -> alertShows(App.getString("REFINE_PROFILE.COMPLETE")) && label("Người Mới") != null);
    }

    @Test
    void theOtpResetsThePassword() throws Exception {
        waitFor(() -> click(label(App.getString("LOST_PASSWORD"))));
        waitFor(() -> find(ResetPasswordDialog.class, d -> true) != null);
        ResetPasswordDialog dialog = onRender(() -> find(ResetPasswordDialog.class, d -> true));
        typeAndClick(dialog, "GET_OTP", "demo");
        waitFor(() -> alertShows(App.getString("OTP_HAS_BEEN_SENT")));
        waitFor(() -> click(button(App.getString("OK"))));
        // The first mail in the server's outbox carries the OTP, and every non-digit is stripped
        // from its text.
        String otp = server.outbox.get(0).text().replaceAll("\\D", "");
        typeAndClick(dialog, "EXECUTE", "demo", otp);
        waitFor(() -> find(ResetPasswordDialog.class, d -> true) == null);
        // Splits the completion text around $password$. The -1 limit keeps a trailing empty part,
        // so "New: $password$" gives "New: " and "", and around[1] exists even when the
        // placeholder ends the text.
        String[] around = App.getString("RESET_PASSWORD.COMPLETE").split("\\$password\\$", -1);
        String message = onRender(() -> find(Label.class, l -> l.getText().toString().startsWith(around[0])
                && l.getText().toString().endsWith(around[1])).getText().toString());
        // The new password is whatever lies between that prefix and suffix, and it is used for a
        // fresh login.
        String password = message.substring(around[0].length(), message.length() - around[1].length());

        RunningClient.atGate();
        logIn("demo", password);
        waitFor(() -> UI.currentPlace instanceof Lobby);
    }

    @Test
    void leavingTheLobbyReturnsToTheLoginScreen() throws Exception {
        logIn("demo", "123456");
        waitFor(() -> UI.currentPlace instanceof Lobby && ((Lobby) UI.currentPlace).exitButton != null);
        waitFor(() -> click(((Lobby) UI.currentPlace).exitButton));
        waitFor(() -> UI.currentPlace instanceof Gate && button(App.getString("LOGIN")) != null);
        // Leaving the lobby must close the socket.
        assertFalse(onRender(() -> App.instance.ws.isOpen()));

        // A move to a place whose screen isn't built ends too: the spinner goes, the callback runs.
        CompletableFuture<Boolean> moved = new CompletableFuture<>();
        onRender(() -> {
            // Entering a room that the client has no screen for must still finish: the callback
            // completes moved, and busy turns false.
            UI.changePlace(new Room("0", UI.currentPlace), "left", () -> moved.complete(true));
            return null;
        });
        assertTrue(moved.get(10, TimeUnit.SECONDS));
        waitFor(() -> !RunningClient.busy());
    }

    @Test
    void aLostConnectionReturnsToTheLoginScreenWithAnAlert() throws Exception {
        logIn("demo", "123456");
        waitFor(() -> UI.currentPlace instanceof Lobby);
        // Stopping the server drops the socket while the player is in the lobby.
        server.stop();
        waitFor(() -> UI.currentPlace instanceof Gate && alertShows(App.getString("CONNECTION_INTERRUPTED")));
        assertNotNull(onRender(() -> button(App.getString("LOGIN"))));
    }
}
