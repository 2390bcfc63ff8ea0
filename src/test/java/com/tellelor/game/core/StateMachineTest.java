/*
 * Checks how a tien len table turns state data from the server into state buttons, with no screen
 * and no server. A hand-written GET_TABLE_DATA_EX message holds three states with their commands,
 * followed by table data. One input stream is read by loadStateData and then by loadTableData, so
 * the two loads must run in that order. The tests then read the current state, its commands, and
 * the button maps kept by command code and by position.
 */
package com.tellelor.game.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.core.playingcard.tienlen.GameTable;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StateMachineTest {

    /**
     * Writes one command in the order the state loader reads it: position byte, ASCII code, the
     * lower-cased code as its string, then the fill and confirm flags as 1 or 0.
     */
    private static void command(OutboundMessage os, int position, String code, boolean fill, boolean confirm) {
        os.writeByte((byte) position);
        os.writeAscii(code);
        os.writeString(code.toLowerCase());
        os.writeByte((byte) (fill ? 1 : 0));
        os.writeByte((byte) (confirm ? 1 : 0));
    }

    /**
     * Writes a state header: id byte, ASCII code, a zero byte, then the count of commands written
     * after it.
     */
    private static void state(OutboundMessage os, int id, String code, int commandCount) {
        os.writeByte((byte) id);
        os.writeAscii(code);
        os.writeByte((byte) 0);
        os.writeByte((byte) commandCount);
    }

    /**
     * A tien len table without a screen, loaded with waitStart (2), lead (1) and play (4), the
     * client not seated and no turn running, in the given state.
     */
    private static GameTable table(int stateId) throws Exception {
        OutboundMessage os = new OutboundMessage("GET_TABLE_DATA_EX");
        // Three state records follow: waitStart with no commands, lead with one, and play with
        // three.
        os.writeByte((byte) 3);
        state(os, 2, "waitStart", 0);
        state(os, 1, "lead", 1);
        command(os, 2, "FIRE_CARD", true, false);
        state(os, 4, "play", 3);
        command(os, 1, "PASS_TURN", false, true);
        command(os, 2, "FIRE_CARD", true, false);
        command(os, 3, "SORT", false, false);
        os.writeByte((byte) 4);
        // Buttons are plain actors here, so state buttons can be made with no skin.
        GameTable table = new GameTable("1", null) {
            @Override
            public Actor createStateButton(byte position, StateCommand command, Callback callback, String style) {
                return new Actor();
            }
        };
        // not seated, not playing, no players, no turn
        os.write(new byte[]{-1, 0, 0, -1, 0, 0, 0, 0, (byte) stateId});
        // The table-data section starts right after the last state record, so loadStateData must
        // consume exactly the state records.
        InboundMessage is = new InboundMessage(os.getCommandCode(), os.getData(), 0);
        table.loadStateData(is);
        table.loadTableData(is);
        return table;
    }

    @Test
    void aStateOffersOneButtonPerCommandAndTurnActionsOnlyOnTheClientsTurn() throws Exception {
        GameTable table = table(4);

        assertEquals("play", table.getState().code);
        Map<String, Actor> buttons = table.getStateButtonByCommandCode();
        assertEquals(new HashSet<>(Arrays.asList("PASS_TURN", "FIRE_CARD", "SORT")), buttons.keySet());
        assertEquals(new HashSet<>(Arrays.asList((byte) 1, (byte) 2, (byte) 3)), table.getStateButtonByPosition().keySet());
        StateCommand fire = table.getState().commandsByPosition.get((byte) 2).get(0);
        // FIRE_CARD was written with fill set and confirm clear; waitResult is expected true
        // although the message carries no such flag.
        assertTrue(fire.fillBoardState && fire.waitResult && !fire.takeConfirmation);
        StateCommand pass = table.getState().commandsByPosition.get((byte) 1).get(0);
        assertTrue(pass.takeConfirmation && !pass.fillBoardState);
        // With no seat and no turn, the two turn commands stay hidden while SORT shows.
        assertFalse(buttons.get("FIRE_CARD").isVisible());
        assertFalse(buttons.get("PASS_TURN").isVisible());
        assertTrue(buttons.get("SORT").isVisible());
    }

    @Test
    void stateIdOneIsTheLocalViewTableWithNoCommands() throws Exception {
        // Id 1 was loaded as lead, yet the table reports viewTable and makes no buttons.
        GameTable table = table(1);

        assertEquals("viewTable", table.getState().code);
        assertTrue(table.getStateButtonByCommandCode().isEmpty());
    }

    @Test
    void anUnknownStateClearsTheButtonsButKeepsTheState() throws Exception {
        GameTable table = table(4);
        // A code that matches none of the loaded states empties both button maps but keeps play as
        // the current state.
        table.debugEnterState(Arrays.asList("enterState", "missing"));

        assertEquals("play", table.getState().code);
        assertTrue(table.getStateButtonByCommandCode().isEmpty());
        assertTrue(table.getStateButtonByPosition().isEmpty());
    }
}
