/*
 * Checks that a bet line's checked state is saved and loaded per slot game: a saved state comes
 * back, and a line never saved for that game loads checked.
 */
package com.tellelor.game.core.slot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.tellelor.game.Headless;

import org.junit.jupiter.api.Test;

class BetLineTest {

    /**
     * Each line gets a fresh Button so that saveState and loadState have a checked flag to read
     * and to set.
     */
    private static BetLine line(int id, boolean checked) {
        BetLine betLine = new BetLine((byte) id, new byte[]{1, 1, 1});
        betLine.button = new Button();
        betLine.button.setChecked(checked);
        return betLine;
    }

    @Test
    void aLineKeepsItsSelectionPerGameAndStartsSelected() {
        Headless.start();
        SlotPanel panel = new HolySwordSlotPanel("bet_line_test");
        line(3, false).saveState(panel);

        BetLine reloaded = line(3, true);
        reloaded.loadState(panel);
        assertFalse(reloaded.button.isChecked());

        BetLine neverSaved = line(4, false);
        neverSaved.loadState(panel);
        assertTrue(neverSaved.button.isChecked());

        BetLine otherGame = line(3, false);
        // The same id under another game code finds nothing saved, so the default applies.
        otherGame.loadState(new HolySwordSlotPanel("bet_line_other_game"));
        assertTrue(otherGame.button.isChecked());
    }
}
