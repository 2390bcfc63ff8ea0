package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.alertShows;
import static com.tellelor.game.RunningClient.button;
import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.find;
import static com.tellelor.game.RunningClient.findAll;
import static com.tellelor.game.RunningClient.label;
import static com.tellelor.game.RunningClient.logInToLobby;
import static com.tellelor.game.RunningClient.onRender;
import static com.tellelor.game.RunningClient.typeAndClick;
import static com.tellelor.game.RunningClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.kotcrab.vis.ui.widget.file.FileChooser;
import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.OtherPlayer;
import com.tellelor.game.RunningClient;
import com.tellelor.game.UI;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the profiles, account settings, friends and private messages, run in the desktop
 * client against a fresh stand-in server each; a second player, where one is needed, is an
 * OtherPlayer on a socket of its own.
 */
class ProfileJobsTest extends AgainstStandIn {
    /**
     * Account id of the second player, written as the friend's id in FRIEND.CREATE; the message
     * tests write 1 as the other side's id.
     */
    private static final long MINH = 2;

    @AfterEach
    void closeWhatIsLeft() throws Exception {
        // What a failed test may leave: windows, and the spinner of a request left unanswered.
        onRender(() -> {
            // Every window is removed, so the next test's find calls cannot match a dialog that a
            // failed test left open.
            for (VisWindow window : findAll(VisWindow.class, w -> true)) {
                window.remove();
            }
            UI.hideAllProgressBar();
            // onRender takes a value-returning block, so blocks run only for their effect return
            // null.
            return null;
        });
    }

    /** Logs in, then waits until the lobby has slid into place, as a user does before a click. */
    private static void logInAs(String name, String password) throws Exception {
        logInToLobby(name, password);
        // The place's root reaches x 0 only when the slide ends; a click during the slide could
        // land beside the moving button.
        waitFor(() -> UI.currentPlace.getUI().getX() == 0);
    }

    /** A click on the actor once it is shown and nothing covers it. */
    private static boolean press(Actor actor) {
        // With a null actor this returns false rather than throwing, so waitFor(() ->
        // press(find(...))) keeps retrying until the widget exists.
        return actor != null && click(actor);
    }

    /**
     * The own profile from the lobby's player button, on the given tab once the first tab has
     * loaded (the tabs share one command code, and the client drops a repeat within 200 ms).
     */
    private static CPlayerProfileTabbedDialog openOwnProfile(String tab) throws Exception {
        waitFor(() -> press(find(Button.class, b -> "cplayerButton".equals(b.getName()))));
        // The instance alone is not enough: the first tab's request must also have been answered
        // before another tab is pressed.
        waitFor(() -> CPlayerProfileTabbedDialog.instance != null && !RunningClient.busy());
        // 250 ms clears the 200 ms window in which a repeat of the same command code is dropped,
        // leaving 50 ms to spare.
        Thread.sleep(250);
        waitFor(() -> press(find(VisTextButton.class, b -> tab.equals(b.getName()))));
        return CPlayerProfileTabbedDialog.instance;
    }

    /** The dialog with this title on top. */
    private static AppDialog dialog(String titleKey) throws Exception {
        // The title is matched case-insensitively against the localized text; the lookup runs once
        // in waitFor until the dialog exists, then again in onRender to return it.
        waitFor(() -> find(AppDialog.class, d -> d.getTitleLabel().getText().toString().equalsIgnoreCase(App.getString(titleKey))) != null);
        return onRender(() -> find(AppDialog.class, d -> d.getTitleLabel().getText().toString().equalsIgnoreCase(App.getString(titleKey))));
    }

    /** A vh:// link, as the server's NAVIGATE push or a link in a text opens it. */
    private static void openUri(String uri) throws Exception {
        onRender(() -> {
            App.openCustomizedURI(uri);
            return null;
        });
    }

    private static void dismissAlert(String text) throws Exception {
        // Waiting for the alert's disappearance keeps the next press from failing while the alert
        // still covers the dialog.
        waitFor(() -> alertShows(text));
        waitFor(() -> press(button(App.getString("OK"))));
        waitFor(() -> !alertShows(text));
    }

    /** The last one-time code the stand-in "sent". */
    private String lastOtp() {
        // Throws on an empty outbox, so call it only after an OTP alert has shown. Every non-digit
        // is stripped: a text whose only digits are 482913 yields "482913", and any other digit in
        // it would be joined in.
        String text = server.outbox.get(server.outbox.size() - 1).text();
        return text.replaceAll("\\D", "");
    }

    @Test
    void theOwnProfileShowsTheStatisticsAndLogOutForgetsTheLogin() throws Exception {
        logInAs("demo", "123456");
        openOwnProfile("PROFILE");
        // The name and the balance, 1,000,000 formatted as a long amount, must both be on screen,
        // not just the tab header.
        waitFor(() -> label(App.getString("CPLAYER_PROFILE.GAME_STATS")) != null && label("Người chơi Demo") != null
                && label(StringUtil.formatLongMoney(1_000_000)) != null);

        waitFor(() -> press(button(App.getString("LOGOUT"))));
        waitFor(() -> press(button(App.getString("CONFIRM"))));
        waitFor(() -> UI.currentPlace instanceof Gate && button(App.getString("LOGIN")) != null);
        // Logging out must clear the nickname saved in the "login" preferences, so the gate does
        // not offer the old login.
        assertEquals("", onRender(() -> Gdx.app.getPreferences("login").getString("nickName", "")));
        assertFalse(onRender(() -> App.instance.ws.isOpen()));
    }

    @Test
    void aNewPhoneIsSavedThenActivatedWithAnOtp() throws Exception {
        logInAs("lan", "123456");
        CPlayerProfileTabbedDialog dialog = openOwnProfile("SECURITY");
        waitFor(() -> button(App.getString("CPLAYER_SECURITY.UPDATE")) != null);
        // The number goes into the security tab's field and the update button saves it; only then
        // does the activate button appear.
        typeAndClick(dialog, "CPLAYER_SECURITY.UPDATE", "0901234567");
        waitFor(() -> button(App.getString("CPLAYER_SECURITY.PHONE_ACTIVATE")) != null);
        waitFor(() -> press(button(App.getString("CPLAYER_SECURITY.PHONE_ACTIVATE"))));

        waitFor(() -> press(button(App.getString("GET_OTP"))));
        dismissAlert(App.getString("OTP_HAS_BEEN_SENT"));
        // The first message in the outbox goes to the number just saved, so the activation code is
        // sent to the new phone.
        assertEquals("0901234567", server.outbox.get(0).phone());
        AppDialog activate = dialog("CPLAYER_SECURITY.PHONE_ACTIVATE");
        // A wrong code is rejected with the server's error text, and the dialog stays open, so the
        // same dialog is reused below.
        typeAndClick(activate, "CPLAYER_SECURITY.ACTIVATE", "000000");
        dismissAlert("Mã OTP không đúng");

        // A fresh code is asked for; lastOtp takes the newest outbox entry, so the rejected
        // request does not matter.
        waitFor(() -> press(button(App.getString("GET_OTP"))));
        dismissAlert(App.getString("OTP_HAS_BEEN_SENT"));
        typeAndClick(activate, "CPLAYER_SECURITY.ACTIVATE", lastOtp());
        dismissAlert(App.getString("CPLAYER_SECURITY.ACTIVATE_COMPLETED"));
        // Back on the tab, the server keeps the phone activated: it can now only be changed.
        waitFor(() -> press(find(VisTextButton.class, b -> "PROFILE".equals(b.getName()))));
        Thread.sleep(250);
        waitFor(() -> press(find(VisTextButton.class, b -> "SECURITY".equals(b.getName()))));
        waitFor(() -> button(App.getString("CPLAYER_SECURITY.CHANGE")) != null);
        assertTrue(onRender(() -> App.getCPlayer().isVerified()));
    }

    @Test
    void changingThePhoneTakesAnOtpSentToTheOldOneAndLeavesItUnverified() throws Exception {
        logInAs("demo", "123456");
        openOwnProfile("SECURITY");
        // This account already has an activated phone, so the tab offers a change instead of an
        // update.
        waitFor(() -> press(button(App.getString("CPLAYER_SECURITY.CHANGE"))));
        waitFor(() -> find(ChangePhoneDialog.class, d -> true) != null);
        ChangePhoneDialog dialog = onRender(() -> find(ChangePhoneDialog.class, d -> true));
        waitFor(() -> press(button(App.getString("GET_OTP"))));
        dismissAlert(App.getString("OTP_HAS_BEEN_SENT"));
        // The code is sent to the old number, 0912345678, not to the one being entered.
        assertEquals("0912345678", server.outbox.get(0).phone());
        // Two values are typed in order, the new phone and then the code, before the complete
        // button is pressed.
        typeAndClick(dialog, "CHANGE_PHONE.COMPLETE", "0977777777", lastOtp());

        dismissAlert(App.getString("CHANGE_PHONE.COMPLETED"));
        // The server keeps the new phone, to be activated.
        waitFor(() -> button(App.getString("CPLAYER_SECURITY.ACTIVATE")) != null
                && find(VisValidatableTextField.class, f -> f.getText().equals("0977777777")) != null);
        // After the change the new phone still needs activation, so the player is no longer
        // verified.
        assertFalse(onRender(() -> App.getCPlayer().isVerified()));
    }

    @Test
    void theSafeBoxLocksStarsAndUnlocksThemWithAnOtp() throws Exception {
        logInAs("demo", "123456");
        CPlayerProfileTabbedDialog dialog = openOwnProfile("SAFE_BOX");
        // The button's text is the localized label in upper case, so the lookup upper-cases the
        // key's text too.
        waitFor(() -> button(App.getString("CPLAYER_SAFE_BOX.UPDATE").toUpperCase()) != null);
        typeAndClick(dialog, "CPLAYER_SAFE_BOX.UPDATE", "1000");
        // The completion text carries a <%p> placeholder, replaced by the formatted amount, here
        // 1000.
        dismissAlert(StringUtil.replaceAll(App.getString("CPLAYER_SAFE_BOX.COMPLETED"), "<%p>", StringUtil.formatMoney(1000)));
        waitFor(() -> label(App.getString("CPLAYER_SAFE_BOX.LOCKED_STAR_BAL") + ": " + StringUtil.formatMoney(1000)) != null);

        // The second action's checkbox turns the form from locking to unlocking.
        waitFor(() -> press(find(VisCheckBox.class, c -> c.getText().toString().equals(App.getString("CPLAYER_SAFE_BOX.ACTION.2")))));
        typeAndClick(dialog, "CPLAYER_SAFE_BOX.CONTINUE", "400");
        waitFor(() -> find(UnlockStarBalDialog.class, d -> true) != null);
        UnlockStarBalDialog unlock = onRender(() -> find(UnlockStarBalDialog.class, d -> true));
        waitFor(() -> press(button(App.getString("GET_OTP"))));
        dismissAlert(App.getString("OTP_HAS_BEEN_SENT"));
        typeAndClick(unlock, "UNLOCK_STAR_BAL.UPDATE", lastOtp());
        dismissAlert(StringUtil.replaceAll(App.getString("UNLOCK_STAR_BAL.COMPLETED"), "<%p>", StringUtil.formatMoney(400)));
        // Of the 1000 locked, 400 were released, so 1000 - 400 = 600 stay locked.
        waitFor(() -> label(App.getString("CPLAYER_SAFE_BOX.LOCKED_STAR_BAL") + ": " + StringUtil.formatMoney(600)) != null);
        // Starting from 1,000,000, locking 1000 and releasing 400 leaves 1,000,000 - 1000 + 400 =
        // 999,400 spendable.
        waitFor(() -> App.getCPlayer().getStarBalance() == 999_400);
    }

    @Test
    void anUnverifiedPlayersVerifyButtonOpensTheSecurityTab() throws Exception {
        // This account has no verified phone, so the safe-box tab shows a verify button instead of
        // its form.
        logInAs("lan", "123456");
        openOwnProfile("SAFE_BOX");
        waitFor(() -> button(App.getString("VERIFY")) != null);
        // Verify switches tabs, and the pause keeps that request out of the repeat window of the
        // tab just loaded.
        Thread.sleep(250);
        waitFor(() -> press(button(App.getString("VERIFY"))));
        waitFor(() -> button(App.getString("CPLAYER_SECURITY.UPDATE")) != null
                && find(VisTextButton.class, b -> "SECURITY".equals(b.getName())).isChecked());
    }

    @Test
    void theHistoryListsTheStarChangesAndPagesInOlderOnes() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // Seventeen locks of 1 to 17 stars give seventeen history entries; status byte 0 means
            // each was accepted.
            for (int i = 1; i <= 17; i++) {
                long amount = i;
                assertEquals(0, minh.request("LOCK_STAR_BAL", m -> m.writeLong(amount)).readByte());
            }
        }
        logInAs("minh", "123456");
        openOwnProfile("HISTORY");
        waitFor(() -> !RunningClient.busy());
        waitFor(() -> press(find(VisTextButton.class, b -> "STAR".equals(b.getName()))));
        // Newest first, fifteen a page: 17 down to 3, each with the balance it left.
        waitFor(() -> label(StringUtil.formatMoney(-17)) != null && label(StringUtil.formatMoney(500_000 - 153)) != null);
        // The first page holds fifteen entries, 17 down to 3, so -2 must not show yet.
        assertEquals(null, onRender(() -> label(StringUtil.formatMoney(-2))));
        AccountHistoryPanel panel = onRender(() -> find(AccountHistoryPanel.class, p -> true));
        // A click on the list, then the wheel turned down to its end, and turned again after a
        // slow frame, before the page that came meanwhile is handled: the page shows once.
        waitFor(() -> press(panel));
        Thread.sleep(250);
        onRender(() -> {
            // At most 100 wheel steps, stopping once the pane is at its bottom.
            for (int i = 0; i < 100 && panel.getScrollPercentY() < 1; i++) {
                App.getStage().scrolled(0, 10);
            }
            // Sleeping inside the render block stalls a frame, so the second wheel event is sent
            // before the page requested by the first has been handled.
            Thread.sleep(500);
            return App.getStage().scrolled(0, 10);
        });
        waitFor(() -> label(StringUtil.formatMoney(-1)) != null);
        Thread.sleep(500);
        assertTrue(onRender(() -> label(StringUtil.formatMoney(-2)) != null && label("Cất vào két").isDescendantOf(panel)));
        // Exactly two labels, one for -1 and one for -2, show that the second scroll did not add
        // the older page twice.
        assertEquals(2, onRender(() -> findAll(Label.class, l -> l.isDescendantOf(panel) && (l.getText().toString().equals(StringUtil.formatMoney(-1))
                || l.getText().toString().equals(StringUtil.formatMoney(-2)))).size()));
    }

    @Test
    void changingThePasswordLetsTheNewOneLogIn() throws Exception {
        logInAs("demo", "123456");
        openUri("vh://changePassword");
        waitFor(() -> find(ChangePasswordDialog.class, d -> true) != null);
        ChangePasswordDialog dialog = onRender(() -> find(ChangePasswordDialog.class, d -> true));
        // The three fields are the old password, the new one and its repeat; a wrong old password
        // is turned down by the server.
        typeAndClick(dialog, "UPDATE", "wrong-one", "secret77", "secret77");
        dismissAlert("Mật khẩu cũ không đúng");
        typeAndClick(dialog, "UPDATE", "123456", "secret77", "secret77");
        dismissAlert(App.getString("CHANGE_PASSWORD.COMPLETE"));

        // Going back to the gate and logging in with secret77 shows that the server kept the new
        // password.
        RunningClient.atGate();
        logInAs("demo", "secret77");
    }

    @Test
    void changingTheNicknameIsFreeOnceThenCosts() throws Exception {
        logInAs("demo", "123456");
        openUri("vh://changeUserName");
        String cost = App.getString("CHANGE_NAME.COST") + " ";
        // The first change shows a cost of 0.
        waitFor(() -> label(cost + StringUtil.formatMoney(0) + " " + App.getString("MONEY_UNIT")) != null);
        ChangeUserNameDialog dialog = onRender(() -> find(ChangeUserNameDialog.class, d -> true));
        // The fields are the current name, the new name and the password; a name already taken by
        // another account is refused.
        typeAndClick(dialog, "UPDATE", "demo", "minh", "123456");
        dismissAlert("Tên đăng nhập đã tồn tại");
        typeAndClick(dialog, "UPDATE", "demo", "demo.vip", "123456");
        dismissAlert(App.getString("CHANGE_NAME.COMPLETE"));
        assertEquals("demo.vip", onRender(() -> App.getCPlayer().getNickName()));

        openUri("vh://changeUserName");
        // Once a change has been made, the next one costs 500.
        waitFor(() -> label(cost + StringUtil.formatMoney(500) + " " + App.getString("MONEY_UNIT")) != null);
        RunningClient.atGate();
        logInAs("demo.vip", "123456");
    }

    @Test
    void theOwnAvatarUploadsAPickedPictureAndShowsIt() throws Exception {
        Path folder = Files.createTempDirectory("avatar");
        // A 120 by 120 PNG in a fresh temporary folder gives the file chooser a real picture to
        // pick.
        BufferedImage picture = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().setColor(Color.RED);
        picture.getGraphics().fillRect(0, 0, 120, 120);
        File file = folder.resolve("face.png").toFile();
        ImageIO.write(picture, "png", file);

        logInAs("demo", "123456");
        openOwnProfile("PROFILE");
        // The avatar is clicked through the button that holds the cplayerAvatar actor, then the
        // prompt is confirmed with yes.
        waitFor(() -> press(find(Button.class, b -> b.findActor("cplayerAvatar") != null)));
        waitFor(() -> press(button(App.getString("YES"))));
        waitFor(() -> find(FileChooser.class, c -> true) != null);
        FileChooser chooser = onRender(() -> find(FileChooser.class, c -> true));
        // The user goes to the picture's folder and clicks the picture.
        onRender(() -> {
            chooser.setDirectory(folder.toString());
            return null;
        });
        // A one-element array, so the lambda can count its tries.
        int[] frames = {0};
        waitFor(() -> {
            Actor item = label("face.png");
            // The label is the file's name; the walk up the parents reaches the FileItem row,
            // which is what takes the click.
            while (item != null && !(item instanceof FileChooser.FileItem)) {
                item = item.getParent();
            }
            // Where the listing does not show the picture within a second, refresh, as a user would.
            if (item == null && ++frames[0] % 10 == 0) {
                chooser.refresh();
            }
            return press(item);
        });
        // Only an Open button inside the chooser counts, matched case-insensitively.
        waitFor(() -> press(find(VisTextButton.class, b -> b.isDescendantOf(chooser) && b.getText().toString().equalsIgnoreCase("Open"))));

        // After the upload the server hands back a path under the avatar images folder.
        waitFor(() -> App.getCPlayer().getAvatar().startsWith("/com/tellelor/game/images/avatar/"));
        // The upload costs 250 chips: 10,000,000 - 250 = 9,999,750.
        waitFor(() -> App.getCPlayer().getChipBalance() == 10_000_000 - 250);
        String avatar = onRender(() -> App.getCPlayer().getAvatar());
        AtomicReference<TextureRegion> shown = new AtomicReference<>();
        onRender(() -> {
            // The new path is loaded at 128 by 128, and the result is handed to shown.set.
            App.instance.tc.getExternal(avatar, shown::set, 128, 128, true);
            return null;
        });
        waitFor(() -> shown.get() != null);
        // Getting anything but the error drawable's region means the uploaded picture could be
        // loaded.
        assertNotEquals(((TextureRegionDrawable) App.getDrawable("error")).getRegion(), shown.get());
    }

    @Test
    void feedbackIsSent() throws Exception {
        logInAs("demo", "123456");
        openUri("vh://feedBack");
        waitFor(() -> find(FeedbackDialog.class, d -> true) != null);
        FeedbackDialog dialog = onRender(() -> find(FeedbackDialog.class, d -> true));
        typeAndClick(dialog, "OK", "Nên thêm bàn Mậu binh");
        dismissAlert(App.getString("FEEDBACK.SUCCESS"));
    }

    @Test
    void anotherPlayersProfileAddsThemAsAFriendAndReportsAbuse() throws Exception {
        logInAs("demo", "123456");
        // The other player's profile is opened by display name; adding the friend flips the button
        // to delete.
        PlayerProfileDialog dialog = RunningClient.openProfile("Minh Anh");
        waitFor(() -> label("Minh Anh") != null);
        waitFor(() -> press(button(App.getString("FRIEND.ADD"))));
        waitFor(() -> button(App.getString("FRIEND.DELETE")) != null);

        waitFor(() -> press(button(App.getString("REPORT_ABUSE"))));
        // The report prompt is found by its title, and the typed reason is sent with OK.
        AppDialog prompt = dialog("REPORT_ABUSE.VIOLATION_CONTENT");
        typeAndClick(prompt, "OK", "Chửi bậy trong bàn");
        dismissAlert(App.getString("REPORT_ABUSE.SUCCESS"));
        // The profile dialog is still on a stage after the report, so reporting does not close it.
        assertTrue(onRender(() -> dialog.getStage() != null));
    }

    @Test
    void theFriendListOpensAFriendsProfileAndDropsTheUnfriended() throws Exception {
        try (OtherPlayer demo = new OtherPlayer(server, "demo", "123456")) {
            // The friendship is created for the account on its own socket, before the client
            // enters a zone; status byte 0 means accepted.
            assertEquals(0, demo.request("FRIEND.CREATE", m -> {
                m.writeLong(MINH);
                m.writeString("Minh Anh");
            }).readByte());
        }
        // The header's friend button, in a zone (the lobby has none).
        Place zone = RunningClient.enterZone("1");
        // Only a zone's header has a friend button, so the test enters zone 1 first.
        waitFor(() -> press(zone.friendButton));
        waitFor(() -> press(label("Minh Anh")));
        waitFor(() -> find(PlayerProfileDialog.class, d -> true) != null);
        waitFor(() -> press(button(App.getString("FRIEND.DELETE"))));
        waitFor(() -> button(App.getString("FRIEND.ADD")) != null);
        onRender(() -> {
            // Closing the profile returns to the friend list, which must drop the unfriended
            // player.
            find(PlayerProfileDialog.class, d -> true).remove();
            return null;
        });
        waitFor(() -> label("Minh Anh") == null);
    }

    @Test
    void sendMessageFromAProfileReachesTheOtherPlayer() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            logInAs("demo", "123456");
            RunningClient.openProfile("Minh Anh");
            waitFor(() -> press(button(App.getString("SEND_MESSAGE"))));
            waitFor(() -> IM.instance != null && IM.instance.slotList.getSelectedSlot() != null);
            IM im = IM.instance;
            onRender(() -> {
                im.chatPanel.textField.setText("Chào Minh");
                return null;
            });
            // The send button is the image button inside the chat panel.
            waitFor(() -> press(find(VisImageButton.class, b -> b.isDescendantOf(im.chatPanel))));

            // The other player's socket gets the message pushed with the sender's id 1, the
            // sender's name and the text, followed by an unread count of 1.
            InboundMessage push = minh.next("PM.CREATE");
            assertEquals(1, push.readLong());
            assertEquals("Người chơi Demo", push.readString());
            assertEquals("Chào Minh", push.readString());
            assertEquals(1, minh.next("PM.UNREAD").readInt());
            // The client shows the sent line with its color markup in front of the sender's name.
            waitFor(() -> label("[#80E9F6ff]Người chơi Demo[]: Chào Minh") != null);
        }
    }

    @Test
    void messagesArriveLiveAndTheMailButtonCountsTheUnread() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            logInAs("demo", "123456");
            // The message is addressed to id 1 while the client is logged in, so it arrives live.
            minh.send("PM.SEND", m -> {
                m.writeLong(1);
                m.writeString("Vào bàn không?");
            });
            Lobby lobby = (Lobby) UI.currentPlace;
            waitFor(() -> {
                // The badge inside the mail button must be shown with the count 1.
                Label badge = lobby.imButton.findActor("cplayerMailUnreadCount");
                return badge.isVisible() && badge.getText().toString().equals("1");
            });
            waitFor(() -> press(lobby.imButton));
            waitFor(() -> press(label("Minh Anh")));
            waitFor(() -> label("[#E9F680ff]Minh Anh[]: Vào bàn không?") != null);
            // Opening the conversation marks the message read, and the badge hides.
            waitFor(() -> !((Label) lobby.imButton.findActor("cplayerMailUnreadCount")).isVisible());

            minh.send("PM.SEND", m -> {
                m.writeLong(1);
                m.writeString("Bàn 12 nhé");
            });
            // A second message arrives while the conversation is open and shows there without
            // another click.
            waitFor(() -> label("[#E9F680ff]Minh Anh[]: Bàn 12 nhé") != null);
        }
    }

    @Test
    void olderMessagesPageInWhenScrolledToTheTop() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // Twelve messages, each accepted with status byte 0, are stored before the client logs
            // in.
            for (int i = 1; i <= 12; i++) {
                String text = "Tin " + i;
                assertEquals(0, minh.request("PM.SEND", m -> {
                    m.writeLong(1);
                    m.writeString(text);
                }).readByte());
            }
        }
        logInAs("demo", "123456");
        openUri("vh://im");
        waitFor(() -> press(label("Minh Anh")));
        // The conversation first loads the newest ten, Tin 3 to Tin 12, so Tin 2 is not there yet.
        waitFor(() -> label("[#E9F680ff]Minh Anh[]: Tin 3") != null);
        assertEquals(null, onRender(() -> label("[#E9F680ff]Minh Anh[]: Tin 2")));
        onRender(() -> {
            // Scrolling to the top asks for the older page, which adds Tin 1 and Tin 2.
            IM.instance.chatPanel.scrollPane.setScrollY(0);
            return null;
        });
        waitFor(() -> label("[#E9F680ff]Minh Anh[]: Tin 1") != null);
        // All twelve messages end up in the group, with none added twice.
        assertEquals(12, onRender(() -> findAll(Label.class, l -> l.isDescendantOf(IM.instance.chatPanel.messageGroup)).size()));
    }
}
