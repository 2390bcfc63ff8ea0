/*
 * Drives the desktop client end to end against the base class's server: each test logs in, opens a
 * slot game from one of its lobby entries, and checks spins, stakes, promotions, dialogs and chat.
 * Widgets are read on the render thread through onRender, and each step is polled with waitFor
 * until its condition holds. spinPaysTheLinesShown rebuilds the expected win from the visible
 * reels (shown, then linesWin) and checks the win, pot and balance labels against it. Preferences
 * are cleared before each test and leftover dialogs are removed after it, so no test depends on
 * another's state.
 */
package com.tellelor.game.core.slot;

import static com.tellelor.game.RunningClient.alertShows;
import static com.tellelor.game.RunningClient.busy;
import static com.tellelor.game.RunningClient.button;
import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.find;
import static com.tellelor.game.RunningClient.label;
import static com.tellelor.game.RunningClient.logInToLobby;
import static com.tellelor.game.RunningClient.onRender;
import static com.tellelor.game.RunningClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.OtherPlayer;
import com.tellelor.game.RunningClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.place.ExploringEgyptDialog;
import com.tellelor.game.place.FloatAccordion;
import com.tellelor.game.place.RewardJarContainer;
import com.tellelor.game.place.SlotGameSelectionDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.TabbedDialog;
import com.tellelor.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The slot machines' jobs, run in the desktop client against a fresh stand-in server each: each
 * game opens from the lobby, spins, and pays through the star balance.
 */
class SlotJobsTest extends AgainstStandIn {
    /**
     * Only games listed here have their saved choices cleared, so a game missing from this list
     * would carry bet, line and quick-spin choices over from an earlier test.
     */
    private static final String[] CODES = {"lan_wai_fong", "thunder_transmission", "aladdin", "exploring_egypt", "holy_sword"};

    @BeforeEach
    void defaultPreferences() throws Exception {
        // Each game keeps its bet, lines and quick spin per code; every test starts from the defaults.
        onRender(() -> {
            for (String code : CODES) {
                // Clearing alone is not enough; flush writes the empty store so that a panel
                // opened later reads the defaults.
                Gdx.app.getPreferences(code).clear();
                Gdx.app.getPreferences(code).flush();
            }
            return null;
        });
    }

    @AfterEach
    void closeWhatIsLeft() throws Exception {
        onRender(() -> {
            // The loop walks the copy from toArray, so removing actors does not disturb the
            // children being iterated.
            for (Actor actor : App.getStage().getRoot().getChildren().toArray()) {
                // Only the game and list dialogs are removed; the lobby and other stage actors
                // stay for the next login.
                if (actor instanceof ExclusiveDialog || actor instanceof NakedDialog) {
                    actor.remove();
                }
            }
            return null;
        });
    }

    /** Clicks the game's tile in the lobby's slot list. */
    private static void clickTile(String code) throws Exception {
        // Each step is retried through waitFor until click returns true, so a tile or button not
        // yet on the stage is waited for rather than failing.
        waitFor(() -> click(button(App.getString("SLOT_GAME"))));
        // The tile is found by the code in upper case plus "PotTable" (for example "aladdin"
        // becomes "ALADDINPotTable"), and its parent is the part that is clicked.
        waitFor(() -> click(App.getStage().getRoot().findActor(code.toUpperCase() + "PotTable").getParent()));
    }

    /** Waits for the game's panel, shown and ready for input. */
    private static SlotPanel panel(String code) throws Exception {
        // A non-null spinButton marks a panel that is fully built; the second lookup then returns
        // it from the render thread.
        waitFor(() -> !busy() && find(SlotPanel.class, p -> p.getCode().equals(code) && p.spinButton != null) != null);
        return onRender(() -> find(SlotPanel.class, p -> p.getCode().equals(code)));
    }

    /** The open game's exit button, in its header. */
    private static Button exitButton() {
        // This relies on the exit button being the third child of the first ExclusiveDialog found.
        return (Button) find(ExclusiveDialog.class, d -> true).getChildren().get(2);
    }

    /** Whether the open list dialog shows this text. */
    private static boolean listed(String text) {
        RemoteDataListPanel list = find(RemoteDataListPanel.class, p -> true);
        // With no list open, this returns false instead of failing, so waitFor keeps polling.
        return list != null && find(Label.class, l -> l.isDescendantOf(list) && l.getText().toString().equals(text)) != null;
    }

    private static void closeDialog() throws Exception {
        onRender(() -> find(VisDialog.class, d -> true).remove());
    }

    /** The label's or button's text; call it on the render thread, as the ones below. */
    private static String text(Actor actor) {
        // Any actor that is not a Label is cast to TextButton, so passing any other type throws.
        return actor instanceof Label ? ((Label) actor).getText().toString() : ((TextButton) actor).getText().toString();
    }

    private static long money(Actor actor) {
        // Thousands separators are stripped before parsing, so "1,000,000" reads as 1000000.
        return Long.parseLong(text(actor).replace(",", ""));
    }

    /** The symbols the reels show, row by row from the top, as indexes of the panel's symbols. */
    private static byte[][] shown(SlotPanel panel) {
        Reel[] reels = panel.slotMachine.getReels();
        byte[][] grid = new byte[3][reels.length];
        for (int k = 0; k < reels.length; k++) {
            // Five images a reel: the three rows, with one hidden above and one below.
            List<Actor> images = new ArrayList<>(Arrays.asList(reels[k].getChildren().toArray()));
            // Sorting by descending Y puts the top image first; index 0 is the hidden one above,
            // which is why rows are read at row + 1.
            images.sort(Comparator.comparingDouble(a -> -a.getY()));
            for (int row = 0; row < 3; row++) {
                // Symbols are matched by drawable identity, and a drawable that is not among the
                // panel's symbols gives -1.
                grid[row][k] = (byte) Arrays.asList(panel.symbols).indexOf(((Image) images.get(row + 1)).getDrawable());
            }
        }
        return grid;
    }

    /**
     * What the panel's own lines and payouts pay for the symbols its reels show: on each chosen
     * line, the best payout whose symbols are those of the line's first reels; -1 when a line
     * makes the jar, which pays the pot.
     */
    private static long linesWin(SlotPanel panel, int bet) {
        byte[][] grid = shown(panel);
        Promotion promotion = panel.currentPromotion;
        // The promotion rate multiplies wins only while its last computed state is running;
        // otherwise the multiplier is 1.
        int times = promotion != null && promotion.lastState == Promotion.STATE_RUNNING ? promotion.rate : 1;
        long win = 0;
        for (BetLine line : panel.getSelectedBetLines()) {
            float best = -1;
            for (Payout payout : panel.getPayouts()) {
                Map<Byte, Byte> counted = new TreeMap<>();
                // A payout covers as many reels as the sum of its per-symbol counts; for example,
                // a payout of three of one symbol reads reels 0 to 2.
                int count = payout.countByType.values().stream().mapToInt(Byte::intValue).sum();
                for (int reel = 0; reel < count; reel++) {
                    // lineIds gives the row this line crosses on each reel, and merge counts how
                    // often each symbol appears there.
                    counted.merge(grid[line.lineIds[reel]][reel], (byte) 1, (a, b) -> (byte) (a + b));
                }
                // Map.equals compares entries only, so the TreeMap matches countByType whatever
                // its map type.
                if (counted.equals(payout.countByType)) {
                    if (payout.rate == 0) {
                        // A rate of 0 marks the jar, and the whole method stops at once, because
                        // the pot's payout cannot be computed from rates.
                        return -1;
                    }
                    best = Math.max(best, payout.rate);
                }
            }
            // A line with no matching payout adds nothing; for example, bet 1,000 at rate 0.5 with
            // a running x2 promotion adds 1,000.
            win += best < 0 ? 0 : Math.round(bet * best * times);
        }
        return win;
    }

    /**
     * Spins once with the panel's bet and lines: the reels stop on symbols whose lines pay the win
     * shown, the pot grows by a share of the stake, and the stake and the win go through the star
     * balance.
     */
    private static void spinPaysTheLinesShown(SlotPanel panel) throws Exception {
        long before = onRender(() -> App.getCPlayer().getStarBalance());
        // The pot must have loaded and be positive before potBefore is taken; otherwise the growth
        // check would compare against zero.
        waitFor(() -> money(panel.potAmountLabel) > 0);
        long potBefore = onRender(() -> money(panel.potAmountLabel));
        int bet = onRender(() -> (int) panel.betAmountButtonGroup.getChecked().getUserObject());
        // The long operand keeps bet times lines from overflowing int.
        long stake = bet * (long) onRender(() -> panel.getSelectedBetLines().size());
        assertEquals(StringUtil.formatMoney(stake), onRender(() -> text(panel.totalBetLabel)));
        waitFor(() -> click(panel.spinButton));
        // Reels are read only once the spin has ended, because during the spin the images are
        // still moving.
        waitFor(() -> !panel.spinning);

        long expected = onRender(() -> linesWin(panel, bet));
        // On a jar win, the line check is skipped, and the balance check below still uses whatever
        // the win label shows.
        if (expected >= 0) {
            waitFor(() -> money(panel.winAmountLabel) == expected && money(panel.potAmountLabel) > potBefore);
        }
        // For example, with a balance of 100,000, a stake of 25,000 and a shown win of 5,000, the
        // balance must reach 80,000.
        waitFor(() -> money(panel.availableBalanceButton) == before - stake + money(panel.winAmountLabel));
    }

    @Test
    void lanWaiFongOpensFromItsTileWithItsPromotionAndSpins() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("lan_wai_fong");
        SlotPanel panel = panel("lan_wai_fong");
        // The stand-in's promotion runs every evening: coming, it shows its start; running, a countdown.
        assertEquals("X2", onRender(() -> text(panel.findActor("promotion_rate"))));
        assertTrue(onRender(() -> panel.findActor(panel.currentPromotion.lastState == Promotion.STATE_RUNNING
                ? "promotion_countdown" : "promotion_hour") != null));
        assertEquals(20, onRender(() -> panel.getBetLineById().size()));
        spinPaysTheLinesShown(panel);
    }

    @Test
    void thunderOpensFromTheLatestJackpotRowAndSpins() throws Exception {
        logInToLobby("demo", "123456");
        // Thunder is reached by clicking the parent of the labelled row, not through clickTile.
        waitFor(() -> click(App.getStage().getRoot().findActor("THUNDER_TRANSMISSION_FULL_NAME_BREAK_JAR").getParent()));
        spinPaysTheLinesShown(panel("thunder_transmission"));
    }

    @Test
    void aladdinOpensFromTheRewardJarRowAndSpins() throws Exception {
        logInToLobby("demo", "123456");
        // The reward jar section opens by clicking its container's last child before the Aladdin
        // row inside it can be clicked.
        waitFor(() -> click(FloatAccordion.getInstance(RewardJarContainer.class).getChildren().peek()));
        waitFor(() -> click(App.getStage().getRoot().findActor("ALADDIN_POT_VALUE").getParent()));
        spinPaysTheLinesShown(panel("aladdin"));
    }

    @Test
    void exploringEgyptPicksItsStakeByItsPotThenSpinsAtThatStake() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("exploring_egypt");
        // This game opens a stake selection dialog first, instead of its panel.
        waitFor(() -> !busy() && find(SlotGameSelectionDialog.class, d -> true) != null);
        // Each stake's table shows its own pot; the stand-in seeds a pot with a thousand bets.
        Label pot = onRender(() -> find(SlotGameSelectionDialog.class, d -> true).findActor("exploring_egypt_1000"));
        waitFor(() -> text(pot).equals("1,000,000"));
        waitFor(() -> click(pot.getParent()));
        waitFor(() -> find(ExploringEgyptDialog.class, d -> true) != null);
        SlotPanel panel = panel("exploring_egypt");
        // Once a stake table is chosen, the panel offers that single stake and no other bet
        // button.
        assertEquals(1, panel.betAmountButtons.length);
        assertEquals(1000, onRender(() -> panel.betAmountButtonGroup.getChecked().getUserObject()));
        spinPaysTheLinesShown(panel);
    }

    @Test
    void holySwordOpensFromItsTileSpinsAndHelpsWithItsPayoutsAndRules() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("holy_sword");
        SlotPanel panel = panel("holy_sword");
        spinPaysTheLinesShown(panel);

        waitFor(() -> click(panel.findActor("function_ic_help")));
        waitFor(() -> find(Label.class, l -> l.getText().toString().startsWith("Chọn mức cược")) != null);
        // Three of the jar symbol break the jar; the other payouts show their rates.
        assertNotNull(onRender(() -> label(App.getString("SLOT.BREAK_JAR").toUpperCase())));
        assertNotNull(onRender(() -> label(" = X0.5")));
    }

    @Test
    void theBetPerLineAndTheChosenLinesMakeTheStake() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("aladdin");
        SlotPanel panel = panel("aladdin");
        waitFor(() -> click(panel.betAmountButtons[1]));
        // The second bet button gives 1,000 a line over 25 lines, for a stake of 25,000; one line
        // later gives 1,000.
        waitFor(() -> text(panel.potAmountLabel).equals("1,000,000") && text(panel.totalBetLabel).equals("25,000"));

        waitFor(() -> click(panel.selectBetLineButton));
        String[] choices = {"SLOT.EVEN_LINE", "SLOT.ODD_LINE", "SLOT.SELECT_ALL", "SLOT.RESELECT"};
        // The selector's button shows the line count after each choice: even 12, odd 13, all 25,
        // reselect 0. The final zero leaves nothing to bet on, so the spin below is refused.
        String[] counts = {"12", "13", "25", "0"};
        for (int i = 0; i < choices.length; i++) {
            String choice = App.getString(choices[i]);
            String count = counts[i];
            waitFor(() -> click(button(choice)));
            waitFor(() -> text(panel.selectBetLineButton).equals(count));
        }
        closeDialog();
        waitFor(() -> click(panel.spinButton));
        waitFor(() -> alertShows(App.getString("SLOT.BET_LINE_EMPTY")));

        // A line button beside the reels takes its line back.
        waitFor(() -> click(panel.betLineButtons[0]));
        waitFor(() -> text(panel.selectBetLineButton).equals("1") && text(panel.totalBetLabel).equals("1,000"));
        spinPaysTheLinesShown(panel);
    }

    @Test
    void autoSpinKeepsSpinningUntilUncheckedAndQuickSpinIsKept() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("aladdin");
        SlotPanel panel = panel("aladdin");
        waitFor(() -> click(panel.quickSpinCheckBox));
        waitFor(() -> click(panel.autoSpinCheckBox));
        assertTrue(onRender(() -> panel.spinButton.isDisabled() && panel.betAmountButtons[0].isDisabled()));
        // Spins follow one another until one wins, shown by its lines drawn over the reels.
        for (int wait = 0; ; wait++) {
            try {
                waitFor(() -> find(BetLineDrawer.class, d -> true) != null
                        && (!panel.autoSpinCheckBox.isChecked() || click(panel.autoSpinCheckBox)));
                break;
            } catch (AssertionError stillLosing) {
                if (wait == 2) {
                    throw stillLosing;
                }
            }
        }
        waitFor(() -> !panel.spinning);
        assertFalse(onRender(() -> panel.spinButton.isDisabled()));
        assertTrue(onRender(() -> money(panel.winAmountLabel) > 0));
        // After a second with no new spin, auto spin is known to have stopped, rather than paused
        // between spins.
        Thread.sleep(1000);
        assertFalse(onRender(() -> panel.spinning));

        waitFor(() -> click(exitButton()));
        waitFor(() -> find(ExclusiveDialog.class, d -> true) == null);
        clickTile("aladdin");
        // The check p != panel waits for the newly built panel, whose quick spin must come back
        // checked from the saved preferences.
        waitFor(() -> !busy() && find(SlotPanel.class, p -> p != panel && p.quickSpinCheckBox != null) != null);
        assertTrue(onRender(() -> find(SlotPanel.class, p -> true).quickSpinCheckBox.isChecked()));
    }

    @Test
    void aSpinDuringASpinOrBeyondTheBalanceIsRefused() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("holy_sword");
        SlotPanel panel = panel("holy_sword");
        // The condition requires the spin to have started, so the second click below lands while
        // the reels are still moving.
        waitFor(() -> click(panel.spinButton) && panel.spinning);
        waitFor(() -> click(panel.spinButton));
        waitFor(() -> alertShows(App.getString("SLOT.IS_SPINNING")));
        // The panel is closed through its SlotNakedDialog's close button, not the header exit.
        waitFor(() -> click(((SlotNakedDialog) panel.getParent()).closeButton));
        waitFor(() -> find(SlotPanel.class, p -> true) == null);

        // A new player has no stars yet.
        try (OtherPlayer other = new OtherPlayer(server, "minh", "123456")) {
            InboundMessage captcha = other.request("GET_CAPTCHA_IMAGE", m -> {
                m.writeInt(200);
                m.writeInt(80);
            });
            // Registration echoes the client id that the captcha response carries after a byte and
            // a byte array, answered with the server's captchaText for that id. The fields must
            // keep the order the server reads them in.
            captcha.readByte();
            captcha.readBytes();
            long clientId = captcha.readLong();
            other.request("REGISTER", m -> {
                m.writeAscii("test");
                m.writeAscii("nosao");
                m.writeString("123456");
                m.writeAscii(server.captchaText(clientId));
                m.writeLong(clientId);
                m.writeAscii("");
                m.writeAscii("test");
                m.writeAscii("");
            });
        }
        try (OtherPlayer newcomer = new OtherPlayer(server, "nosao", "123456")) {
            newcomer.request("REFINE_PROFILE", m -> m.writeAscii("Chưa Có Sao"));
        }
        // The client is brought back out before logging in as the new account, which has no stars.
        RunningClient.atGate();
        logInToLobby("nosao", "123456");
        clickTile("holy_sword");
        SlotPanel poor = panel("holy_sword");
        waitFor(() -> click(poor.spinButton));
        // The expected alert is the template with "$currency$" replaced by the star currency's
        // name.
        waitFor(() -> alertShows(StringUtil.replaceAll(App.getString("SLOT.BALANCE_NOT_ENOUGH"), "$currency$", App.getString("STAR"))));
        // A refused spin must not start the reels.
        assertFalse(onRender(() -> poor.spinning));
    }

    @Test
    void theBalanceButtonOpensTheMarket() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("thunder_transmission");
        SlotPanel panel = panel("thunder_transmission");
        waitFor(() -> click(panel.availableBalanceButton));
        // A TabbedDialog on the stage is taken as the market having opened.
        waitFor(() -> find(TabbedDialog.class, d -> true) != null);
    }

    @Test
    void theHistoryListsOwnSpinsAndTheJackpotLogAndHelpShowTheirTables() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("thunder_transmission");
        SlotPanel panel = panel("thunder_transmission");
        spinPaysTheLinesShown(panel);
        // The win label's text is kept so the history list can be checked for the same amount.
        String win = onRender(() -> text(panel.winAmountLabel));

        waitFor(() -> click(panel.findActor("function_ic_history_tt")));
        // Each text is searched only among labels inside the open list panel, so a match elsewhere
        // on the stage does not count.
        waitFor(() -> listed("Số dòng") && listed("9") && listed("900") && listed(win));
        closeDialog();

        waitFor(() -> click(panel.findActor("function_ic_trophy_tt")));
        waitFor(() -> listed("Người chơi"));
        closeDialog();

        // One card a symbol, each with the rates of three, four and five in a row.
        waitFor(() -> click(panel.findActor("function_ic_help_tt")));
        // Help labels are matched as exact strings, so rate formats such as "3 = X 5" must stay as
        // written.
        waitFor(() -> label("3 = X 5") != null && label("5 = " + App.getString("SLOT.BREAK_JAR")) != null);
    }

    @Test
    void theSlotChatShowsItsChannelsLinesAndClosesBeforeTheGame() throws Exception {
        logInToLobby("demo", "123456");
        clickTile("aladdin");
        SlotPanel panel = panel("aladdin");
        waitFor(() -> click(panel.findActor("function_ic_chat")));
        // The panel's chatBox must be the only ChatBox on the stage, not a second one opened
        // elsewhere.
        waitFor(() -> panel.chatBox != null && find(ChatBox.class, c -> true) == panel.chatBox);
        // A line another player sends on the slots' channel shows in it.
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // The other player subscribes to channel 102 before sending, and then sends on that
            // same channel byte.
            minh.request("CHAT.SUBS", m -> m.writeByte((byte) 102));
            minh.send("CHAT.SEND", m -> {
                m.writeString("Nổ hũ rồi");
                m.writeByte((byte) 102);
            });
            waitFor(() -> find(Label.class, l -> l.isDescendantOf(panel.chatBox) && l.getText().toString().contains("Nổ hũ rồi")) != null);
        }

        // The header's exit button closes the chat first, then the game.
        Button exit = onRender(() -> exitButton());
        waitFor(() -> click(exit));
        waitFor(() -> panel.chatBox == null && find(ChatBox.class, c -> true) == null);
        assertNotNull(onRender(() -> find(ExclusiveDialog.class, d -> true)));
        waitFor(() -> click(exit));
        waitFor(() -> find(ExclusiveDialog.class, d -> true) == null);
    }
}
