package com.tellelor.game.core.pc;

/**
 * Settings shared by the card tables.
 */
public final class PCTable {
    /**
     * Seconds a card takes to move to its place in a line.
     */
    public static float moveDuration = 0.3f;

    private PCTable() {
    }
}
