/*
 * Drives the desktop client through the market's flows against the test server that AgainstStandIn
 * provides. Each test logs in, opens a market panel from a lobby button, fills its fields with
 * typeAndClick or by picking select-box indexes, then polls with waitFor until the expected alert,
 * label or balance shows. Values only the server knows, such as captcha text by client id, the
 * one-time code in its outbox and the payout of pending cards, are read from or driven through the
 * server object. That lets each flow check the client's star balance against amounts the server
 * applied. The private helpers at the end hold the shared lookups for tabs, balances, captchas, OK
 * alerts and dialog cleanup.
 */
package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.alertShows;
import static com.tellelor.game.RunningClient.busy;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.OtherPlayer;
import com.tellelor.game.RunningClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.game.ui.RemoteDataDialog;
import com.tellelor.game.ui.TabbedDialog;
import com.tellelor.server.Backstage;
import com.tellelor.util.StringUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The market's jobs (gift codes, scratch cards both ways, star transfers, the merchant list), run
 * in the desktop client against a fresh stand-in server each.
 */
class MarketJobsTest extends AgainstStandIn {
    @Test
    void theLobbyButtonsAndTheProfileStoreOpenTheMarketOnTheirTabs() throws Exception {
        logInToLobby("demo", "123456");
        // Each pair is a lobby button's string key and the market tab it must open on. Closing
        // every dialog after each pair keeps the next TabbedDialog lookup from finding the
        // previous market.
        String[][] opens = {{"RECHARGE", "BUY_STAR"}, {"BUY_SC", "WITHDRAW_STAR"}, {"TRANSFER", "TRANSFER_STAR"},
                {"GIFT_CODE", "GIFT_CODE"}};
        for (String[] open : opens) {
            waitFor(() -> press(lobbyButton(open[0])));
            assertEquals(open[1], marketTab());
            closeDialogs();
        }
        // The star balance button in the player bar opens the market on the star-buying tab.
        waitFor(() -> press(App.getStage().getRoot().findActor("cplayerStarBalance")));
        assertEquals("BUY_STAR", marketTab());
        closeDialogs();

        // Through the profile, the STORE button opens a TabbedDialog whose last panel is the
        // market, showing the scratch-card recharge panel.
        waitFor(() -> press(App.getStage().getRoot().findActor("cplayerButton")));
        waitFor(() -> press(find(TextButton.class, b -> "STORE".equals(b.getName()))));
        waitFor(() -> find(TabbedDialog.class, d -> d.panels.getLast() instanceof MarketTabbedPanel) != null
                && find(SCStarRechargePanel.class, p -> true) != null);
    }

    @Test
    void withSensitiveFunctionsHiddenTheMarketKeepsGiftCodeAndTransfer() throws Exception {
        // With this account flag on, the test expects only the gift code and star transfer tabs,
        // and the star balance then opens on GIFT_CODE instead of BUY_STAR.
        server.account("demo").hideSensitiveFunction = true;
        // The card games' category, kept from before, is one this lobby doesn't offer.
        onRender(() -> {
            // Preferences are written on the render thread, and flush persists the value before
            // the login below builds the lobby.
            Gdx.app.getPreferences("lobby").putInteger("categoryIndex", 1).flush();
            return null;
        });
        logInToLobby("demo", "123456");
        waitFor(() -> press(App.getStage().getRoot().findActor("cplayerStarBalance")));
        assertEquals("GIFT_CODE", marketTab());
        assertEquals(List.of("GIFT_CODE", "TRANSFER_STAR"), onRender(() -> {
            // The tab buttons are the children of the group in the dialog's tab container cell,
            // named by tab key in display order.
            Group tabs = (Group) find(TabbedDialog.class, d -> true).tabContainerCell.getActor();
            List<String> names = new ArrayList<>();
            tabs.getChildren().forEach(tab -> names.add(tab.getName()));
            return names;
        }));
    }

    @Test
    void aGiftCodeRedeemsOnceAndOnlyWithTheRightCaptcha() throws Exception {
        GiftCodeRechargePanel panel = openMarket("GIFT_CODE", GiftCodeRechargePanel.class);
        // Keeping the refused captcha's id lets the wait below confirm that a new captcha replaced
        // it after the failure.
        long wrongTry = onRender(MarketJobsTest::captchaId);
        typeAndClick(panel, "RECHARGE_BY_GIFT_CODE.SUBMIT", "tanthu", "WRONG");
        waitFor(() -> alertShows("Mã xác nhận không đúng") && captchaId() != wrongTry);
        clickOk();

        long rightTry = onRender(MarketJobsTest::captchaId);
        // The server maps each captcha's client id to its text, so the right answer is read from
        // it instead of the image.
        typeAndClick(panel, "RECHARGE_BY_GIFT_CODE.SUBMIT", "tanthu", server.captchaText(rightTry));
        // The code is worth 20,000 stars, so the 1,000,000 starting balance must read 1,020,000,
        // and the captcha renews again after success.
        waitFor(() -> alertShows(StringUtil.replaceAll(App.getString("RECHARGE_BY_GIFT_CODE.SUCCESS"), "$VALUE$",
                StringUtil.formatMoney(20_000))) && starBalance().equals(StringUtil.formatMoney(1_020_000))
                && captchaId() != rightTry);
        clickOk();

        // The same code again, in upper case, must be refused with the balance left at 1,020,000.
        typeAndClick(panel, "RECHARGE_BY_GIFT_CODE.SUBMIT", "TANTHU", server.captchaText(onRender(MarketJobsTest::captchaId)));
        waitFor(() -> alertShows("Mã Giftcode không đúng hoặc đã được dùng"));
        assertEquals(StringUtil.formatMoney(1_020_000), onRender(MarketJobsTest::starBalance));
    }

    @Test
    void aChargedScratchCardWaitsUntilTheGatewayPaysIt() throws Exception {
        SCStarRechargePanel panel = openMarket("RECHARGE", SCStarRechargePanel.class);
        waitFor(() -> press(button(App.getString("RECHARGE_BY_SC.EXCHANGE_RATE_CONTAINER"))));
        // A 50,000 card gives 45,000 stars; the cards of 100,000 stars or more have the promotion's 20%.
        waitFor(() -> label(StringUtil.formatMoney(45_000)) != null && label("20%") != null && label("0%") != null);
        closeDialogs(d -> d instanceof SCStarRechargePanel.ExchangeRateDialog);

        // The first box picks the card type and the second the face value; these indexes give the
        // card whose payout, checked below, is 45,000 stars.
        onRender(() -> {
            List<VisSelectBox> boxes = findAll(VisSelectBox.class, b -> b.isDescendantOf(panel));
            boxes.get(0).setSelectedIndex(1);
            boxes.get(1).setSelectedIndex(3);
            return null;
        });
        // The captcha's text is read only after a captcha is shown and no request is pending, so
        // the id below is the one the form submits.
        waitFor(() -> captchaId() != 0 && !busy());
        typeAndClick(panel, "RECHARGE_BY_SC.SUBMIT", "1234567890123", "98765432101",
                server.captchaText(onRender(MarketJobsTest::captchaId)));
        waitFor(() -> alertShows(App.getString("RECHARGE_BY_SC.WAITING_FOR_PROGRESSING")));
        // A pending card credits nothing: the balance still reads 1,000,000.
        assertEquals(StringUtil.formatMoney(1_000_000), onRender(MarketJobsTest::starBalance));

        // Paying the pending cards on the server makes it push the new balance: 1,000,000 + 45,000
        // = 1,045,000.
        server.market.payPendingCards();
        waitFor(() -> starBalance().equals(StringUtil.formatMoney(1_045_000)));

        // A card type that needs no serial (the stand-in's Vietnamobile) is charged without one.
        clickOk();
        onRender(() -> {
            List<VisSelectBox> boxes = findAll(VisSelectBox.class, b -> b.isDescendantOf(panel));
            boxes.get(0).setSelectedIndex(4);
            boxes.get(1).setSelectedIndex(1);
            return null;
        });
        waitFor(() -> !busy() && server.captchaText(captchaId()) != null);
        // The empty second value leaves the serial blank for a card type that takes none.
        typeAndClick(panel, "RECHARGE_BY_SC.SUBMIT", "123456789012", "", server.captchaText(onRender(MarketJobsTest::captchaId)));
        waitFor(() -> alertShows(App.getString("RECHARGE_BY_SC.WAITING_FOR_PROGRESSING")));
    }

    @Test
    void withdrawingStarsMakesScratchCardsOnceTheOtpIsGiven() throws Exception {
        BuyScratchCardPanel panel = openMarket("BUY_SC", BuyScratchCardPanel.class);
        // The panel has three select boxes once its data has loaded; the third holds the card
        // count.
        waitFor(() -> findAll(VisSelectBox.class, b -> b.isDescendantOf(panel)).size() == 3);
        // Two 10,000 cards at 11,000 stars each.
        onRender(() -> {
            findAll(VisSelectBox.class, b -> b.isDescendantOf(panel)).get(2).setSelectedIndex(1);
            return null;
        });
        waitFor(() -> press(button(App.getString("BUY_SCRATCH_CARD.CONTINUE"))));
        String otp = otp();
        typeAndClick(panel, "BUY_SCRATCH_CARD.EXECUTE", otp);

        String title = App.getString("BUY_SCRATCH_CARD.COMPLETED").replace("<%p>", "2");
        // Two cards at 11,000 stars cost 22,000, so 1,000,000 becomes 978,000; the title names the
        // count 2 and two card-code labels appear.
        waitFor(() -> find(Label.class, l -> l.getText().toString().equalsIgnoreCase(title)) != null
                && findAll(Label.class, l -> l.getText().toString().startsWith("Mã thẻ: ")).size() == 2
                && starBalance().equals(StringUtil.formatMoney(978_000)));

        // The player's cards list a card's time on the 24-hour clock.
        Backstage.addCard(server, "demo", new GregorianCalendar(2024, Calendar.MAY, 17, 15, 30).getTimeInMillis());
        // Only the purchase result dialogs are removed, so the market stays open and its MY_CARD
        // button can be pressed.
        closeDialogs(d -> !(d instanceof TabbedDialog));
        waitFor(() -> press(button(App.getString("BUY_SCRATCH_CARD.MY_CARD"))));
        waitFor(() -> label("Thời gian: 17/05/2024 15:30:00") != null);
    }

    @Test
    void anUnverifiedPlayerIsSentToVerifyBeforeWithdrawingOrTransferring() throws Exception {
        // This account is not verified, so each guarded panel shows a verification notice in place
        // of its continue button.
        logInToLobby("lan", "123456");
        waitFor(() -> press(lobbyButton("BUY_SC")));
        waitFor(() -> find(BuyScratchCardPanel.class, p -> p.hasChildren()) != null && !busy());
        assertTrue(onRender(() -> label(App.getString("VERIFICATION_REQUIRED")) != null
                && button(App.getString("BUY_SCRATCH_CARD.CONTINUE")) == null));

        waitFor(() -> press(find(TextButton.class, b -> "TRANSFER_STAR".equals(b.getName()))));
        waitFor(() -> find(TransferStarPanel.class, p -> p.hasChildren()) != null && !busy());
        assertTrue(onRender(() -> label(App.getString("VERIFICATION_REQUIRED")) != null
                && button(App.getString("TRANSFER.CONTINUE")) == null));

        // VERIFY leaves the market for the profile dialog on its security panel.
        waitFor(() -> press(button(App.getString("VERIFY"))));
        waitFor(() -> CPlayerProfileTabbedDialog.instance != null && find(CPlayerSecurityPanel.class, p -> true) != null);
    }

    @Test
    void starsTransferToAMerchantPickedFromTheListOnceTheOtpIsGiven() throws Exception {
        // A second player is logged in on its own socket so the balance push it receives can be
        // read.
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            TransferStarPanel panel = openMarket("TRANSFER", TransferStarPanel.class);
            waitFor(() -> press(button(App.getString("TRANSFER.MERCHANT"))));
            // Choosing the first merchant's action fills the transfer form's recipient fields with
            // that merchant.
            waitFor(() -> press(merchantAction()));
            onRender(() -> {
                List<VisTextField> fields = findAll(VisTextField.class, f -> f.isDescendantOf(panel));
                // The first two fields come from the chosen merchant; the third is the amount and
                // the fourth the note.
                assertEquals("Minh Anh", fields.get(0).getText());
                assertEquals("Minh Anh", fields.get(1).getText());
                fields.get(2).setText("20000");
                fields.get(3).setText("Mua vật phẩm");
                return null;
            });
            waitFor(() -> press(button(App.getString("TRANSFER.CONTINUE"))));
            // The recipient gets 98 of each 100 stars.
            waitFor(() -> find(Label.class, l -> l.getText().toString().contains(StringUtil.formatMoney(19_600))) != null);
            typeAndClick(panel, "TRANSFER.TRANSFER", otp());

            // The sender pays the whole 20,000, so 1,000,000 becomes 980,000, and the form returns
            // to its CONTINUE step.
            waitFor(() -> starBalance().equals(StringUtil.formatMoney(980_000))
                    && button(App.getString("TRANSFER.CONTINUE")) != null);
            // After a leading byte, this push holds two longs and the second is checked: 519,600
            // is 19,600 above 500,000.
            InboundMessage balance = minh.next("BALANCE_CHANGED");
            balance.readByte();
            balance.readLong();
            assertEquals(519_600, balance.readLong());
        }
    }

    @Test
    void aWrongOtpLeavesTheTransferWaitingOnItsForm() throws Exception {
        TransferStarPanel panel = openMarket("TRANSFER", TransferStarPanel.class);
        typeAndClick(panel, "TRANSFER.CONTINUE", "Minh Anh", "Minh Anh", "20000", "Thử");
        String otp = otp();
        // Only the first digit changes, so the code keeps its length but is wrong: a leading 0
        // becomes 1, anything else becomes 0.
        typeAndClick(panel, "TRANSFER.TRANSFER", (otp.charAt(0) == '0' ? "1" : "0") + otp.substring(1));
        waitFor(() -> alertShows("Mã OTP không đúng"));
        clickOk();
        // The form stays on its TRANSFER step and no stars leave the 1,000,000 balance.
        assertTrue(onRender(() -> button(App.getString("TRANSFER.TRANSFER")) != null
                && starBalance().equals(StringUtil.formatMoney(1_000_000))));
    }

    @Test
    void theMerchantListOpensFacebookAndTheTransferToTheMerchant() throws Exception {
        logInToLobby("demo", "123456");
        List<Object> opened = new ArrayList<>();
        Net net = Gdx.net;
        // A proxy replaces Gdx.net so openURI calls are recorded instead of opening a browser;
        // every other method is forwarded to the real Net.
        Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[] {Net.class},
                (proxy, method, args) -> method.getName().equals("openURI") ? opened.add(args[0]) : method.invoke(net, args));
        try {
            waitFor(() -> press(find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable("btn_merchant"))));
            waitFor(() -> merchantAction() != null);
            waitFor(() -> press(find(VisImage.class, i -> i.getDrawable() == App.getDrawable("ic_facebook"))));
            assertEquals(List.of("https://www.facebook.com/lanhuong.daily"), opened);
        } finally {
            // The real Net is restored in finally so a failed check leaves no proxy behind for
            // later tests.
            Gdx.net = net;
        }
        // The transfer action switches the market to TRANSFER_STAR with the merchant already
        // filled into the form.
        waitFor(() -> press(merchantAction()));
        assertEquals("TRANSFER_STAR", marketTab());
        TransferStarPanel panel = onRender(() -> find(TransferStarPanel.class, p -> true));
        waitFor(() -> find(VisTextField.class, f -> f.getText().equals("Minh Anh") && f.isDescendantOf(panel)) != null);
    }

    @Test
    void chipsTransferFromAnotherPlayersProfileAfterTheConfirmation() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            logInToLobby("demo", "123456");
            RunningClient.openProfile("Minh Anh");
            waitFor(() -> press(button(App.getString("TRANSFER"))));
            waitFor(() -> press(button(StringUtil.formatMoney(2_000))));
            waitFor(() -> press(button(App.getString("OK"))));
            waitFor(() -> find(Label.class, l -> l.getText().toString().contains("Minh Anh")) != null);
            waitFor(() -> press(button(App.getString("YES"))));

            // The push's first long after its leading byte is the receiver's chip balance, 2,000
            // above 5,000,000, while the sender's falls from 10,000,000 to 9,998,000.
            InboundMessage balance = minh.next("BALANCE_CHANGED");
            balance.readByte();
            assertEquals(5_002_000, balance.readLong());
            waitFor(() -> App.getCPlayer().getChipBalance() == 9_998_000);
        }
    }

    /** Logs in as demo and opens the market with the lobby's button of this key. */
    private <T extends Actor> T openMarket(String lobbyButton, Class<T> panel) throws Exception {
        logInToLobby("demo", "123456");
        waitFor(() -> press(lobbyButton(lobbyButton)));
        // The panel counts as open only once it has children and no request is pending.
        waitFor(() -> find(panel, p -> ((Group) p).hasChildren()) != null && !busy());
        // The client drops a command sent again within 200 ms, and the panel's first step and
        // the one a click sends share one code: a user takes longer than that to fill the form.
        Thread.sleep(250);
        // The panel is looked up again on the render thread so the caller gets the instance now on
        // screen.
        return onRender(() -> find(panel, p -> true));
    }

    private static Actor lobbyButton(String key) {
        Label label = label(App.getString(key));
        // Until the label shows this returns null, which press turns into false so waitFor keeps
        // polling.
        return label == null ? null : label.getParent();
    }

    private static String marketTab() throws Exception {
        waitFor(() -> find(TabbedDialog.class, d -> true) != null && !busy());
        // The market is the dialog's last panel, and its current tab name is the key the tests
        // compare.
        return onRender(() -> find(TabbedDialog.class, d -> true).panels.getLast().getCurrentTabName());
    }

    /** The first merchant's (minh's) action button in the open merchant list. */
    private static Actor merchantAction() {
        RemoteDataDialog list = find(RemoteDataDialog.class, d -> true);
        if (list == null) {
            return null;
        }
        List<TextButton> actions = findAll(TextButton.class, b -> b.isDescendantOf(list)
                && b.getText().toString().equals(App.getString("TRANSFER")));
        // Null while the list or its actions are still loading keeps waitFor polling.
        return actions.isEmpty() ? null : actions.get(0);
    }

    /** Asks for a one-time code with the GET OTP button and reads it off the stand-in's outbox. */
    private String otp() throws Exception {
        waitFor(() -> press(button(App.getString("GET_OTP"))));
        waitFor(() -> alertShows(App.getString("OTP_HAS_BEEN_SENT")));
        clickOk();
        // The newest outbox message holds the code; removing every non-digit leaves just the
        // code's digits.
        return server.outbox.get(server.outbox.size() - 1).text().replaceAll("\\D", "");
    }

    private static long captchaId() {
        CaptchaTable captcha = find(CaptchaTable.class, c -> true);
        // 0 stands for no captcha on screen, which the waits treat as not ready.
        return captcha == null ? 0 : captcha.getClientId();
    }

    private static String starBalance() {
        return ((TextButton) App.getStage().getRoot().findActor("cplayerStarBalance")).getText().toString();
    }

    /** Clicks the actor once it is there and nothing covers it. */
    private static boolean press(Actor actor) {
        // Returning false for a missing actor lets waitFor retry until the actor exists and the
        // click lands.
        return actor != null && click(actor);
    }

    private static void clickOk() throws Exception {
        waitFor(() -> press(button(App.getString("OK"))));
        // Waiting for the OK button to go keeps the next alert check from seeing the old alert.
        waitFor(() -> button(App.getString("OK")) == null);
    }

    private static void closeDialogs() throws Exception {
        closeDialogs(d -> true);
    }

    private static void closeDialogs(java.util.function.Predicate<VisDialog> which) throws Exception {
        onRender(() -> {
            // Dialogs are removed directly, with no hide animation, so they are gone before the
            // next lookup.
            findAll(VisDialog.class, which).forEach(VisDialog::remove);
            return null;
        });
    }
}
