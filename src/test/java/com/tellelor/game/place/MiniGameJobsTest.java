/*
 * Runs the desktop client against a GameServer started per test, with round lengths set through
 * system properties. The tests cover the floating game ring, the reward jar, high-low and even-odd
 * betting, mini poker and the lucky wheel. OtherPlayer sockets on the same server act as a second
 * bettor or as the same account elsewhere. Their HL_BET pushes (START, COMMITTED, DICE, RESULT)
 * mark the round's phases that the client's screens are awaited against. serve must run first in
 * each test, since it creates the server that stopServer stops afterwards; the client itself
 * starts once for the whole class, so state a test changes in it must be put back. Expected
 * balances are worked out from the stakes, refunds and payout rates each test uses.
 */
package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.alertShows;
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
import static org.junit.jupiter.api.Assertions.assertNull;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.tellelor.game.App;
import com.tellelor.game.OtherPlayer;
import com.tellelor.game.RunningClient;
import com.tellelor.game.core.DigitalCountdown;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.DiceActor;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.server.GameServer;
import com.tellelor.server.Operator;
import com.tellelor.util.StringUtil;

import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mini games' jobs in the desktop client against a fresh stand-in server each, whose rounds
 * run on a short timer: 9 s of betting where the client bets (it closes its input in the last 5),
 * else 3 s, then 1 s to the dice, 3 s to the result and 1 s to the next round.
 */
class MiniGameJobsTest {
    /**
     * Created by serve for each test and stopped after it by stopServer.
     */
    private GameServer server;

    @BeforeAll
    static void startClient() throws Exception {
        // One client serves every test in the class; each test points it at its own server.
        RunningClient.start();
    }

    /** A fresh server whose rounds take betSeconds of betting, and the client at its login screen. */
    private void serve(int betSeconds) throws Exception {
        // The properties are set before the server is created, so its rounds use these lengths: 3
        // s of betting where rounds only need to end fast, 16 s where a test must reach the last
        // seconds after several keypad steps.
        System.setProperty("miniGame.betSeconds", String.valueOf(betSeconds));
        System.setProperty("miniGame.diceSeconds", "3");
        System.setProperty("miniGame.restSeconds", "1");
        server = new GameServer();
        // Port 0 lets the server take any free port, and pointAt aims the client at it.
        server.start(0);
        RunningClient.pointAt(server);
        RunningClient.atGate();
    }

    @AfterEach
    void stopServer() throws Exception {
        // The client is sent back to its login screen before the server stops, so it is not left
        // connected to a stopped server.
        RunningClient.atGate();
        server.stop();
    }

    /** The next push of that code for that game type (0 high-low, 1 even-odd), its type read. */
    private static InboundMessage next(OtherPlayer player, String code, int type) throws Exception {
        // player.next signals a timeout with an AssertionError; the loop retries until 30 s have
        // passed and then rethrows it. Pushes for the other game type are dropped and reading goes
        // on.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                InboundMessage message = player.next(code);
                // The type byte is consumed here, so callers read the message from the field after
                // it.
                if (message.readByte() == type) {
                    return message;
                }
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The player's bet, in the round that takes bets now. */
    private static void bet(OtherPlayer player, int type, int side, long amount) throws Exception {
        // The request carries the game type, a byte of 1, the side and the amount; a first reply
        // byte of 0 is taken as acceptance.
        InboundMessage reply = player.request("HL_BET.BET", m -> {
            m.writeByte((byte) type);
            m.writeByte((byte) 1);
            m.writeByte((byte) side);
            m.writeLong(amount);
        });
        assertEquals(0, reply.readByte());
    }

    private static <T extends Actor> T inside(Actor within, Class<T> type, Predicate<T> test) {
        // Restricts the search to descendants of one actor, so widgets with the same drawable
        // elsewhere on stage are not matched.
        return find(type, a -> a.isDescendantOf(within) && test.test(a));
    }

    private static VisImageButton iconButton(String drawable) {
        return find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable(drawable));
    }

    private static Button head(FloatAccordion accordion) {
        // The accordion's head is the Button that is its direct child; tapping it opens or closes
        // the accordion.
        return find(Button.class, b -> b.getParent() == accordion);
    }

    /** Taps the ring open, then the game's button on it. */
    private static void openFromRing(String icon) throws Exception {
        MiniGameContainer ring = onRender(() -> FloatAccordion.getInstance(MiniGameContainer.class));
        // Clicking the head before the ring has settled could miss, so the game button is pressed
        // only once both grow actions are done.
        waitFor(() -> click(head(ring)));
        // Once the ring has grown and its countdown has moved up.
        waitFor(() -> !ring.content.hasActions() && !ring.countdown.hasActions()
                && click(find(Button.class, b -> icon.equals(b.getName()))));
    }

    private static HighLowBetDialog openHighLow(String icon, Class<? extends HighLowBetDialog> type) throws Exception {
        openFromRing(icon);
        // NakedDialog.instanceByClass maps each dialog class to its open instance, so a non-null
        // entry means the game's dialog is up.
        waitFor(() -> NakedDialog.instanceByClass.get(type) != null);
        return (HighLowBetDialog) onRender(() -> NakedDialog.instanceByClass.get(type));
    }

    /** Waits for the round's start on the player's socket and on the client's dialog. */
    private static void started(OtherPlayer player, int type) throws Exception {
        // After the type byte, START holds two bytes and a long, skipped here, then the round's
        // code in ASCII; the dialog shows it prefixed by #, which proves it has reached the same
        // round.
        InboundMessage start = next(player, "HL_BET.START", type);
        start.readByte();
        start.readByte();
        start.readLong();
        String code = start.readAscii();
        waitFor(() -> label("#" + code) != null);
    }

    private static void clickButton(String text) throws Exception {
        waitFor(() -> button(text) != null && click(button(text)));
    }

    /** Taps a side, the keypad's preset and the keypad's OK. */
    private static void betOnScreen(HighLowBetDialog dialog, int side, String preset) throws Exception {
        // The side's bet button opens the keypad whose preset and OK buttons follow.
        waitFor(() -> click(dialog.getRecord((byte) side).betButton));
        clickButton(preset);
        clickButton(App.getString("BET_INPUT.OK"));
    }

    /** Waits for the round's dice and result; whether the dice total passes the test. */
    private static boolean rolled(OtherPlayer player, int type, IntPredicate wins) throws Exception {
        // After the type byte, DICE holds three bytes that are skipped, then the three dice, so
        // the total runs from 3 to 18.
        InboundMessage dice = next(player, "HL_BET.DICE", type);
        dice.readByte();
        dice.readByte();
        dice.readByte();
        int total = dice.readByte() + dice.readByte() + dice.readByte();
        // Waiting for RESULT means the payout has been applied before the caller checks balances.
        next(player, "HL_BET.RESULT", type);
        return wins.test(total);
    }

    private static String text(Label label) {
        return label.getText().toString();
    }

    private static long stars() {
        return App.getCPlayer().getStarBalance();
    }

    @Test
    void theRingOpensAndClosesOnATapAndMovesOnADrag() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        MiniGameContainer ring = onRender(() -> FloatAccordion.getInstance(MiniGameContainer.class));
        Vector2 before = onRender(() -> new Vector2(ring.getX(), ring.getY()));
        // The right button, pressed before any other, drags nothing.
        dragHead(ring, Input.Buttons.RIGHT);
        assertEquals(before, onRender(() -> new Vector2(ring.getX(), ring.getY())));

        waitFor(() -> click(head(ring)));
        // The ring counts as open once its content is attached and the grow animation has reached
        // full scale.
        waitFor(() -> ring.content.getParent() == ring && ring.content.getScaleX() == 1);
        waitFor(() -> click(head(ring)));
        waitFor(() -> ring.content.getParent() == null);

        dragHead(ring, Input.Buttons.LEFT);
        // Screen y grows downward, so moving the pointer 100 down the screen lowers the ring's
        // stage y by 100 and moves it 150 left.
        assertEquals(new Vector2(before.x - 150, before.y - 100), onRender(() -> new Vector2(ring.getX(), ring.getY())));
        // Waiting past the tap handling proves the drag's release opened nothing.
        Thread.sleep(300);
        assertNull(onRender(() -> ring.content.getParent()), "a drag is no tap");
    }

    /** Presses the mouse button on the accordion's head, drags it 150 left and 100 down the screen and lets go. */
    private static void dragHead(FloatAccordion accordion, int button) throws Exception {
        onRender(() -> {
            Stage stage = App.getStage();
            Button head = head(accordion);
            // The head's centre is converted from local to stage to screen coordinates, because
            // Stage.touchDown takes screen coordinates.
            Vector2 from = stage.stageToScreenCoordinates(head.localToStageCoordinates(new Vector2(head.getWidth() / 2, head.getHeight() / 2)));
            stage.touchDown((int) from.x, (int) from.y, 0, button);
            stage.touchDragged((int) from.x - 150, (int) from.y + 100, 0);
            stage.touchUp((int) from.x - 150, (int) from.y + 100, 0, button);
            return null;
        });
    }

    @Test
    void theRingCountsDownTheHighLowBettingFromLoginAndFromEachStart() throws Exception {
        serve(9);
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // Waiting for a START first makes the login fall inside a betting phase that has just
            // begun.
            next(minh, "HL_BET.START", 0);
            logInToLobby("demo", "123456");
            MiniGameContainer ring = onRender(() -> FloatAccordion.getInstance(MiniGameContainer.class));
            // Asked at login (HL_BET.GET_REMAIN_DURATION), within the betting that just began.
            waitFor(() -> ring.countdown.getRemainSeconds() > 0);
            // At the next START the countdown restarts from the 9 s of betting, so it reads at
            // least 8 soon after.
            next(minh, "HL_BET.START", 0);
            waitFor(() -> ring.countdown.getRemainSeconds() >= 8);
        }
    }

    @Test
    void theRewardJarShowsEachPotOfTheChosenBetAndOpensTheGameOnARow() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        RewardJarContainer jar = onRender(() -> FloatAccordion.getInstance(RewardJarContainer.class));
        waitFor(() -> click(head(jar)));
        // The pots start at a thousand bets.
        waitFor(() -> jar.content.findActor("MINI_POKER_POT_VALUE") != null
                && text(jar.content.findActor("HOLY_SWORD_POT_VALUE")).equals(StringUtil.formatMoney(100_000)));
        // The 1K button switches the pots to the 1,000 bet: a thousand bets of 1,000 make
        // 1,000,000, where the 100 bet showed 100,000.
        clickButton("1K");
        waitFor(() -> text(jar.content.findActor("LAN_WAI_FONG_POT_VALUE")).equals(StringUtil.formatMoney(1_000_000)));

        // Clicking the pot's row opens that game's dialog and closes the jar.
        waitFor(() -> click(jar.content.findActor("MINI_POKER_POT_VALUE").getParent()));
        waitFor(() -> NakedDialog.instanceByClass.get(MiniPokerDialog.class) != null && jar.content.getParent() == null);
    }

    @Test
    void aHighLowRoundEqualisesTheSidesRollsTheDiceAndPaysTheWinner() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        long start = stars();
        HighLowBetDialog dialog = openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            started(minh, 0);
            // The start's 9 seconds of betting are counted down on the dialog.
            waitFor(() -> inside(dialog, DigitalCountdown.class, c -> c.isVisible() && c.getRemainSeconds() > 0) != null
                    && inside(dialog, DigitalCountdown.class, c -> c.getRemainSeconds() > 9) == null);
            betOnScreen(dialog, HighLowBetDialog.HIGH, "10K");
            bet(minh, 0, HighLowBetDialog.LOW, 4_000);
            HighLowBetDialog.HighLowBetRecord high = dialog.getRecord(HighLowBetDialog.HIGH);
            // The stake leaves the balance as soon as the bet is taken, before the round settles.
            waitFor(() -> text(high.myBetAmountLabel).equals(StringUtil.formatMoney(10_000))
                    && text(high.totalBetAmountLabel).equals(StringUtil.formatMoney(10_000)) && stars() == start - 10_000);

            // The larger side gives back its excess: 6,000 of the 10,000.
            next(minh, "HL_BET.COMMITTED", 0);
            // Equalising returns the 6,000 excess, so only the matched 4,000 stays out: the
            // balance is start − 4,000.
            waitFor(() -> text(high.myBetAmountLabel).equals(StringUtil.formatMoney(4_000)) && stars() == start - 4_000);
            // The dice roll 2.5 s after they are drawn.
            waitFor(() -> inside(dialog, DiceActor.class, d -> true).isVisible());
            // High wins on 11 or more; a win returns the 4,000 stake plus 95% of it, a net gain of
            // 3,800, while a loss keeps the −4,000.
            long expected = rolled(minh, 0, total -> total >= 11) ? start + 3_800 : start - 4_000;
            waitFor(() -> stars() == expected);
        }
    }

    @Test
    void theBetDialogRefusesTheOtherSideAnAmountUnderTheMinimumAndTheLastSeconds() throws Exception {
        // 16 s of betting leave time for the keypad steps below before the client shuts its input
        // in the last 5 s.
        serve(16);
        logInToLobby("demo", "123456");
        // A second socket on the same account bets 1,000 on high, and the client's dialog must
        // show it as its own bet.
        try (OtherPlayer me = new OtherPlayer(server, "demo", "123456")) {
            next(me, "HL_BET.START", 0);
            bet(me, 0, HighLowBetDialog.HIGH, 1_000);
            HighLowBetDialog dialog = openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
            waitFor(() -> text(dialog.getRecord(HighLowBetDialog.HIGH).myBetAmountLabel).equals(StringUtil.formatMoney(1_000)));

            // Having bet on high, a press on low is refused with the multi-slot alert, which must
            // clear before the next step.
            waitFor(() -> click(dialog.getRecord(HighLowBetDialog.LOW).betButton));
            waitFor(() -> alertShows(App.getString("BET_INPUT.MULTI_SLOT_BET_DENIED")));
            waitFor(() -> !alertShows(App.getString("BET_INPUT.MULTI_SLOT_BET_DENIED")));

            waitFor(() -> click(dialog.getRecord(HighLowBetDialog.HIGH).betButton));
            // Manual entry of 100 falls under the 500 minimum, so the error shows and the high
            // total stays at 1,000.
            clickButton(App.getString("BET_INPUT.CHANGE_MODE"));
            for (String digit : new String[] {"1", "0", "0"}) {
                clickButton(digit);
            }
            clickButton(App.getString("BET_INPUT.OK"));
            waitFor(() -> find(Label.class, l -> l.getText().toString().startsWith("Mức cược tối thiểu là 500")) != null);
            waitFor(() -> find(Label.class, l -> l.getText().toString().startsWith("Mức cược tối thiểu")) == null);
            assertEquals(StringUtil.formatMoney(1_000), onRender(() -> text(dialog.getRecord(HighLowBetDialog.HIGH).totalBetAmountLabel)));

            MiniGameContainer ring = onRender(() -> FloatAccordion.getInstance(MiniGameContainer.class));
            // By 3 s left the client has closed its input for the round, so a bet press is
            // answered with the bet-time-passed alert.
            waitFor(() -> ring.countdown.getRemainSeconds() <= 3);
            waitFor(() -> click(dialog.getRecord(HighLowBetDialog.HIGH).betButton));
            waitFor(() -> alertShows(App.getString("HIGH_LOW_GAME.BET_TIME_PASSED")));
        }
    }

    @Test
    void anEvenOddRoundRunsFromTheRingsEvenOddButton() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        long start = stars();
        HighLowBetDialog dialog = openHighLow("ic_even_odd_sm", EvenOddBetDialog.class);
        // The total is kept in a one-element array so the lambda passed to rolled can record it
        // for the checks after the round.
        int[] total = new int[1];
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            started(minh, 1);
            betOnScreen(dialog, HighLowBetDialog.EVEN, "1K");
            bet(minh, 1, HighLowBetDialog.ODD, 1_000);
            waitFor(() -> text(dialog.getRecord(HighLowBetDialog.EVEN).myBetAmountLabel).equals(StringUtil.formatMoney(1_000)));
            // Even wins on an even total; a win on 1,000 nets 950 (95% of the stake), a loss costs
            // the 1,000.
            long expected = rolled(minh, 1, t -> (total[0] = t) % 2 == 0) ? start + 950 : start - 1_000;
            waitFor(() -> stars() == expected);
        }
        // The strip, the statistics' last round and the boards' counts say even or odd.
        boolean even = total[0] % 2 == 0;
        waitFor(() -> inside(dialog, VisImage.class, i -> i.getDrawable() == App.getDrawable(even ? "e_symbol_s" : "o_symbol_s")) != null);
        waitFor(() -> click(iconButton("btn_stats")));
        waitFor(() -> find(Label.class, l -> text(l).contains((even ? "Chẵn " : "Lẻ ") + total[0] + " (")) != null);
        waitFor(() -> click(find(VisImage.class, i -> i.getDrawable() == App.getDrawable("btn_next"))));
        // The count after the side's name must be a positive integer with no leading zero.
        waitFor(() -> find(Label.class, l -> text(l).matches((even ? "CHẴN" : "LẺ") + ": [1-9][0-9]*")) != null);
    }

    @Test
    void openingManuallyShowsTheDiceUnderALidThatFades() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        HighLowBetDialog dialog = openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
        // Ticking the box turns on manual opening, so the dice come under the lid.
        waitFor(() -> click(inside(dialog, VisCheckBox.class, c -> true)));
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            next(minh, "HL_BET.DICE", 0);
            VisImage lid = onRender(() -> inside(dialog, VisImage.class, i -> i.getDrawable() == App.getDrawable("star_lid")));
            // The lid must first show fully opaque and then fade to alpha 0.
            waitFor(() -> lid.isVisible() && lid.getColor().a == 1);
            waitFor(() -> lid.getColor().a == 0);
        } finally {
            // The box is unticked in finally because the client is shared across tests and would
            // keep manual opening on.
            waitFor(() -> click(inside(dialog, VisCheckBox.class, c -> true)));
        }
    }

    @Test
    void aHistorySymbolOpensThatSessionsDetail() throws Exception {
        // 3 s of betting lets the round finish quickly after the two bets.
        serve(3);
        logInToLobby("demo", "123456");
        String code;
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456");
                OtherPlayer lan = new OtherPlayer(server, "lan", "123456")) {
            next(minh, "HL_BET.START", 0);
            // High stakes 3,000 against 1,000 on low, so the round's detail lists a refunded high
            // side.
            bet(minh, 0, HighLowBetDialog.HIGH, 3_000);
            bet(lan, 0, HighLowBetDialog.LOW, 1_000);
            InboundMessage dice = next(minh, "HL_BET.DICE", 0);
            for (int i = 0; i < 6; i++) {
                // With the type read inside next, DICE holds three bytes and the three dice, then
                // a long, then the round's code.
                dice.readByte();
            }
            dice.readLong();
            code = dice.readAscii();
            next(minh, "HL_BET.RESULT", 0);
        }
        // The dialog is opened only after the round ends, and its history symbol for that round is
        // named by the round's code.
        HighLowBetDialog dialog = openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
        waitFor(() -> click(inside(dialog, VisImage.class, i -> code.equals(i.getName()))));
        waitFor(() -> label(App.getString("HIGH_LOW_DETAIL.TRANS_CODE") + ": #" + code) != null
                && label("Minh Anh") != null && label("Lan Hương") != null);
        // Both sides stand at 1,000 after the 2,000 refund of the high one.
        assertNotNull(onRender(() -> label(StringUtil.formatMoney(3_000))));
        assertNotNull(onRender(() -> label(StringUtil.formatMoney(2_000))));
    }

    @Test
    void theRankAndHistoryListsShowTheFinishedRounds() throws Exception {
        serve(3);
        logInToLobby("demo", "123456");
        try (OtherPlayer me = new OtherPlayer(server, "demo", "123456");
                OtherPlayer lan = new OtherPlayer(server, "lan", "123456")) {
            next(lan, "HL_BET.START", 0);
            // Equal 2,000 stakes on each side leave nothing to refund, so the winner's gain is 95%
            // of 2,000.
            bet(me, 0, HighLowBetDialog.HIGH, 2_000);
            bet(lan, 0, HighLowBetDialog.LOW, 2_000);
            next(lan, "HL_BET.RESULT", 0);
        }
        openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
        waitFor(() -> click(iconButton("ic_trophy_hl")));
        // One of the two won 1,900 on the 2,000.
        waitFor(() -> label(App.getString("HIGH_LOW_GAME.LIST_RANK.0").toUpperCase()) != null
                && label(StringUtil.formatMoney(1_900)) != null
                && (label("Người chơi Demo") != null || label("Lan Hương") != null));
        // The rank dialog is removed so the history button under it can be clicked.
        onRender(() -> find(VisDialog.class, d -> true).remove());

        waitFor(() -> click(iconButton("ic_history_hl")));
        waitFor(() -> label(App.getString("HIGH_LOW_GAME.LIST_HISTORY.0").toUpperCase()) != null && label("Tài") != null);
    }

    @Test
    void theHelpShowsTheRulesOfTheGame() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
        waitFor(() -> click(iconButton("ic_help_hl")));
        waitFor(() -> find(Label.class, l -> l.getText().toString().contains("tổng từ 11 đến 18 là Tài")) != null);
    }

    @Test
    void theStatsShowTheChartsAndBeadBoardsEvenBeforeTheFirstRound() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
        // The first round has not ended: no rounds yet.
        waitFor(() -> click(iconButton("btn_stats")));
        waitFor(() -> label(App.getString("HIGH_LOW_STATS").toUpperCase()) != null);
        onRender(() -> find(VisDialog.class, d -> true).remove());

        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // Waiting for one RESULT gives the statistics a finished round to show.
            next(minh, "HL_BET.RESULT", 0);
        }
        waitFor(() -> click(iconButton("btn_stats")));
        waitFor(() -> find(Label.class, l -> l.getText().toString().startsWith("Phiên gần nhất (#")) != null);
        waitFor(() -> click(find(VisImage.class, i -> i.getDrawable() == App.getDrawable("btn_next"))));
        // After one round exactly one side has a count, 1, on the bead board.
        waitFor(() -> find(Label.class, l -> l.getText().toString().matches("(TÀI|XỈU): 1")) != null);
    }

    @Test
    void theChatButtonOpensTheDialogsOwnChat() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        HighLowBetDialog dialog = openHighLow("ic_highlow_sm", HighLowBetImpDialog.class);
        waitFor(() -> click(inside(dialog, VisImage.class, i -> i.getDrawable() == App.getDrawable("chat_button"))));
        waitFor(() -> inside(dialog, ChatBox.class, c -> true) != null);
        // A line another player sends on the dialog's channel shows in it.
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // The second player subscribes to channel 101 before sending, so its line goes to the
            // dialog's channel.
            minh.request("CHAT.SUBS", m -> m.writeByte((byte) 101));
            minh.send("CHAT.SEND", m -> {
                m.writeString("Tài đi anh em");
                m.writeByte((byte) 101);
            });
            waitFor(() -> find(Label.class, l -> l.isDescendantOf(dialog) && l.getText().toString().contains("Tài đi anh em")) != null);
        }
    }

    @Test
    void theRingOpensHolySword() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        openFromRing("ic_holy_sword_sm");
        waitFor(() -> NakedDialog.instanceByClass.get(HolySwordSlotDialog.class) != null);
    }

    @Test
    void miniPokerDealsFiveCardsPaysTheBandAndKeepsTheSpinInItsHistory() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        long start = stars();
        openFromRing("ic_mini_poker_sm");
        // The pot for the default bet of 100 starts at 100,000.
        waitFor(() -> label(StringUtil.formatMoney(100_000)) != null);
        waitFor(() -> click(iconButton("spin_button")));
        // The stake goes, 2 stars of it into the jar, and the band's win comes back.
        waitFor(() -> label(StringUtil.formatMoney(100_002)) != null);
        // Adding the 100 stake back to the net change gives what the band paid: for two pair, −100
        // + 250 nets 150, and won is 250.
        long won = stars() - start + 100;

        waitFor(() -> click(iconButton("ic_history")));
        // What each band but the jackpot pays on a bet of 100.
        Map<String, Long> wins = Map.of("Tứ quý", 15_000L, "Cù lũ", 5_000L, "Thùng", 2_000L, "Sảnh", 1_300L,
                "Sám cô", 800L, "Hai đôi", 250L, "Đôi J trở lên", 150L, "Mậu thầu", 0L);
        waitFor(() -> label(App.getString("SLOT.LIST_HISTORY").toUpperCase()) != null
                && find(Label.class, l -> wins.containsKey(l.getText().toString())) != null);
        String band = onRender(() -> find(Label.class, l -> wins.containsKey(l.getText().toString())).getText().toString());
        // The band read from the history must be the one whose payout matches what the balance
        // gained.
        assertEquals(wins.get(band), won);
    }

    @Test
    void miniPokerAutoSpinKeepsSpinningUntilUnticked() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        openFromRing("ic_mini_poker_sm");
        MiniPokerDialog dialog = onRender(() -> (MiniPokerDialog) NakedDialog.instanceByClass.get(MiniPokerDialog.class));
        // The auto-spin box is the one with no text.
        waitFor(() -> click(inside(dialog, VisCheckBox.class, c -> c.getText().length() == 0)));
        // Each spin adds 2 stars to the pot, so 100,004 shows that auto spin has spun at least
        // twice from the 100,000 start.
        waitFor(() -> label(StringUtil.formatMoney(100_004)) != null);
        // Unticking stops the spinning so the shared client is not left spinning for later tests.
        waitFor(() -> click(inside(dialog, VisCheckBox.class, c -> c.getText().length() == 0)));
    }

    @Test
    void miniPokerHelpShowsThePayoutTableAndTheJackpotLogOpens() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        openFromRing("ic_mini_poker_sm");
        waitFor(() -> click(iconButton("ic_help")));
        // Four of a kind pays 150 times the bet; the straight flush breaks the jar.
        waitFor(() -> label("Tứ quý") != null && label(StringUtil.formatMoney(1_500_000)) != null && label("Thùng phá sảnh") != null);
        onRender(() -> find(VisDialog.class, d -> true).remove());

        waitFor(() -> click(iconButton("ic_trophy")));
        waitFor(() -> label(App.getString("SLOT.LIST_JAR_BREAK_LOG").toUpperCase()) != null && label("Người chơi") != null);
    }

    @Test
    void theLuckyWheelSpinsAndPaysThePrizeItDrew() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        long chips = onRender(() -> App.getCPlayer().getChipBalance());
        long start = stars();
        openFromRing("ic_luckywheel_sm");
        waitFor(() -> label("Còn 1 lượt quay") != null);
        waitFor(() -> click(iconButton("luckywheel_spin_button")));
        Label prize = null;
        long end = System.currentTimeMillis() + 10_000;
        // The prize label appears only after the wheel stops, so the test polls for up to 10 s
        // every 100 ms instead of using waitFor.
        while (prize == null && System.currentTimeMillis() < end) {
            prize = onRender(() -> find(Label.class, l -> l.getText().toString().matches("Bạn .*|Chúc bạn may mắn lần sau")));
            Thread.sleep(100);
        }
        assertNotNull(prize, "the prize is shown after the wheel stops");
        String won = text(prize);
        // The prize's value is made of its digits; a label without digits counts as 0.
        long value = won.matches(".*\\d.*") ? Long.parseLong(won.replaceAll("\\D", "")) : 0;
        // A chip or star prize must raise that balance by its value; a prize of extra spins sets
        // the spin count to it; otherwise the one spin is spent and 0 remain.
        if (won.endsWith("Chip")) {
            waitFor(() -> App.getCPlayer().getChipBalance() == chips + value);
        } else if (won.endsWith("Sao")) {
            waitFor(() -> stars() == start + value);
        } else if (won.contains("thêm")) {
            waitFor(() -> label("Còn " + value + " lượt quay") != null);
        } else {
            waitFor(() -> label("Còn 0 lượt quay") != null);
        }
    }

    /** The same account, elsewhere, spends every spin it has. */
    private static void spendEverySpin(GameServer server) throws Exception {
        try (OtherPlayer me = new OtherPlayer(server, "demo", "123456")) {
            InboundMessage remain;
            while ((remain = me.request("GET_REMAIN_SPIN", m -> {
            })).readByte() == 0 && remain.readInt() > 0) {
                me.request("SPIN_LUCKY_WHEEL", m -> {
                });
            }
        }
    }

    @Test
    void aWheelWithoutSpinsSellsMoreAndARefusedSpinGivesTheButtonBack() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        // The spins are spent from another socket before the wheel opens, so the client's wheel
        // starts at 0.
        spendEverySpin(server);
        openFromRing("ic_luckywheel_sm");
        waitFor(() -> label("Còn 0 lượt quay") != null);
        long chips = App.getCPlayer().getChipBalance();
        VisImageButton spin = onRender(() -> iconButton("luckywheel_spin_button"));
        waitFor(() -> click(spin));
        // With no spins left, the spin button offers spins for sale; this choice costs 1,000 chips
        // and gives 3 spins.
        clickButton("1000 " + App.getString("MONEY_UNIT"));
        clickButton(App.getString("YES"));
        waitFor(() -> alertShows("Bạn đã mua thêm 3 lượt quay") && label("Còn 3 lượt quay") != null
                && App.getCPlayer().getChipBalance() == chips - 1_000);
        clickButton(App.getString("OK"));
        onRender(() -> find(BuyLuckyWheelDialog.class, d -> true).remove());

        // The wheel here still counts the three spins.
        spendEverySpin(server);
        // The client still shows 3 spins, so it sends the spin and the server refuses it; the
        // button must come back to full scale and take touches again.
        waitFor(() -> click(spin));
        waitFor(() -> alertShows("Bạn đã hết lượt quay"));
        waitFor(() -> spin.getScaleX() == 1 && spin.isTouchable() && label("Còn 3 lượt quay") != null);
    }

    @Test
    void thePushedLuckyWheelOpensAfterTheNextLoginAndTheLinkOpensItToo() throws Exception {
        serve(9);
        logInToLobby("demo", "123456");
        // The operator's command asks the server to push the lucky wheel to this account, yet the
        // open lobby must not show it within 500 ms.
        new Operator(server).run("SHOW_LUCKY_WHEEL demo");
        Thread.sleep(500);
        assertFalse(onRender(() -> NakedDialog.instanceByClass.containsKey(LuckyWheelDialog.class)));
        RunningClient.atGate();
        // On the next login the pushed wheel opens by itself.
        logInToLobby("demo", "123456");
        waitFor(() -> NakedDialog.instanceByClass.get(LuckyWheelDialog.class) != null);
        onRender(() -> {
            NakedDialog.instanceByClass.get(LuckyWheelDialog.class).hide();
            return null;
        });
        // The client drops a request sent again within 200 ms.
        Thread.sleep(300);
        onRender(() -> {
            // The custom URI opens the wheel again after it has been hidden.
            App.openCustomizedURI("vh://luckyWheel");
            return null;
        });
        waitFor(() -> NakedDialog.instanceByClass.get(LuckyWheelDialog.class) != null);
    }
}
