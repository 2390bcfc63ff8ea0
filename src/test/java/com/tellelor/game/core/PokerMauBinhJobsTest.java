package com.tellelor.game.core;

import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.find;
import static com.tellelor.game.RunningClient.onRender;
import static com.tellelor.game.RunningClient.waitFor;
import static com.tellelor.game.core.TableJobsTest.clickOn;
import static com.tellelor.game.core.TableJobsTest.grade;
import static com.tellelor.game.core.TableJobsTest.hand;
import static com.tellelor.game.core.TableJobsTest.sitAt;
import static com.tellelor.game.core.TableJobsTest.stateButton;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.RunningClient;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.GameTable;
import com.tellelor.game.core.playingcard.poker.PokerBetDialog;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The poker and mau binh tables' jobs, in the desktop client against a fresh stand-in server
 * each; its bots play quickly and a hand starts only when the player is ready.
 */
class PokerMauBinhJobsTest extends AgainstStandIn {
    @BeforeAll
    static void settings() {
        System.setProperty("table.bot", "50");
        System.setProperty("table.countdown", "120");
    }

    /** The stars the seats show, all together. */
    static long seatStars(GameTable table) {
        return table.getSlots().stream().filter(s -> s.getPlayer() != null).mapToLong(s -> s.getPlayer().getStarBalance()).sum();
    }

    /** A poker seat's result after a hand: 11 won, 10 even, 12 lost, 0 none yet. */
    static int pokerGrade(PCTableSlot slot) {
        for (int grade = 10; grade <= 12; grade++) {
            Drawable drawable = App.getDrawable("grade" + grade);
            if (find(Image.class, i -> i.getDrawable() == drawable && i.isDescendantOf(slot)) != null) {
                return grade;
            }
        }
        return 0;
    }

    /** Brings what the buy-in dialog offers to the table, and waits for the seat to show it. */
    static long buyIn(GameTable table) throws Exception {
        Actor dialog = onRender(() -> find(BuyInDialog.class, d -> true));
        long amount = onRender(() -> (long) find(VisSlider.class, s -> s.isDescendantOf(dialog)).getValue());
        clickOn(() -> find(TextButton.class, b -> b.isDescendantOf(dialog) && b.getText().toString().equals(App.getString("OK"))));
        waitFor(() -> table.getSlot(table.getCPlayerSlotId()).getPlayer().getStarBalance() == amount);
        return amount;
    }

    static boolean faceUp(PCCardLine line, int cards) {
        return line.getCards().size() == cards && line.getCards().stream().allMatch(card -> card.getId() >= 0);
    }

    @Test
    void aPokerHandIsBetToTheShowdownWhereTheHandsAreNamedAndThePotIsPaid() throws Exception {
        RunningClient.enterZone("poker");
        GameTable table = sitAt(100);
        // Sitting down asks what to bring to the table, which the seat then shows.
        long amount = buyIn(table);
        PCTableSlot own = table.getSlot(table.getCPlayerSlotId());
        long stars = onRender(() -> seatStars(table));
        clickOn(() -> RunningClient.button(App.getString("READY")));
        // Raises once with the bet slider, then checks or calls.
        boolean[] raised = {false};
        waitFor(() -> {
            PokerBetDialog slider = find(PokerBetDialog.class, d -> true);
            Actor check = stateButton(table, "CHECK") != null ? stateButton(table, "CHECK") : stateButton(table, "CALL");
            if (slider != null) {
                click(find(TextButton.class, b -> b.isDescendantOf(slider)));
            } else if (!raised[0] && stateButton(table, "RAISE") != null) {
                raised[0] = click(stateButton(table, "RAISE"));
            } else if (check != null) {
                click(check);
            }
            return pokerGrade(own) > 0;
        });
        assertTrue(raised[0]);
        // The bots call a raise of a stake: every hand shows at the showdown, with its name.
        PCCardLine board = table.getCenterCardSlot().getCardLine((byte) 1);
        assertTrue(onRender(() -> faceUp(board, 5)));
        for (PCTableSlot seat : table.getSlots()) {
            if (seat.getPlayer() != null) {
                assertTrue(onRender(() -> faceUp(seat.getCardSlot().getCardLine((byte) 0), 2)));
                assertNotNull(onRender(() -> find(Label.class, l -> l.isDescendantOf(seat.getCardSlot()) && l.getText().length() > 0)));
            }
        }
        // The pot goes to the best hand: what one seat wins the others lose.
        int grade = onRender(() -> pokerGrade(own));
        waitFor(() -> seatStars(table) == stars && Long.signum(own.getPlayer().getStarBalance() - amount) == (grade == 11 ? 1 : grade == 10 ? 0 : -1));
    }

    @Test
    void aFoldGivesUpTheHandAndWhatTheSeatHadBet() throws Exception {
        RunningClient.enterZone("poker");
        GameTable table = sitAt(100);
        long amount = buyIn(table);
        PCTableSlot own = table.getSlot(table.getCPlayerSlotId());
        clickOn(() -> RunningClient.button(App.getString("READY")));
        waitFor(() -> stateButton(table, "FOLD") != null);
        long bet = onRender(() -> own.betSlot.betAmount);
        clickOn(() -> stateButton(table, "FOLD"));
        // The cards go to the centre and the hand goes on without the player.
        waitFor(() -> hand(table).getCards().isEmpty());
        waitFor(() -> pokerGrade(own) > 0);
        assertEquals(bet > 0 ? 12 : 10, (int) onRender(() -> pokerGrade(own)));
        waitFor(() -> own.getPlayer().getStarBalance() == amount - bet);
    }

    @Test
    void aMauBinhHandIsSetInRowsComparedRevealedAndPaid() throws Exception {
        RunningClient.enterZone("maubinh");
        GameTable table = sitAt(100);
        waitFor(() -> table.getServedCount() == 3);
        long stars = onRender(() -> seatStars(table));
        clickOn(() -> RunningClient.button(App.getString("READY")));
        waitFor(() -> stateButton(table, "FINISH") != null && hand(table).getCards().size() == 13
                && hand(table).getCards().stream().noneMatch(Actor::hasActions));
        // Selecting the first card of the front row and tapping the last of the back swaps them.
        List<PCCard> dealt = onRender(() -> List.copyOf(hand(table).getCards()));
        clickOn(() -> dealt.get(0));
        clickOn(() -> dealt.get(12));
        List<PCCard> rows = onRender(() -> List.copyOf(hand(table).getCards()));
        assertEquals(dealt.get(12), rows.get(0));
        assertEquals(dealt.get(0), rows.get(12));
        clickOn(() -> stateButton(table, "FINISH"));
        PCTableSlot own = table.getSlot(table.getCPlayerSlotId());
        waitFor(() -> grade(own) > 0);
        // Every hand shows; the player's in the rows it sent.
        for (PCTableSlot seat : table.getSlots()) {
            if (seat.getPlayer() != null) {
                assertTrue(onRender(() -> faceUp(seat.getCardSlot().getCardLine((byte) 0), 13)));
            }
        }
        assertEquals(rows.stream().map(PCCard::getId).toList(), onRender(() -> hand(table).getCards().stream().map(PCCard::getId).toList()));
        // Each row one player wins, another pays.
        waitFor(() -> seatStars(table) == stars);
    }
}
