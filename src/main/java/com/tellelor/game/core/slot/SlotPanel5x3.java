package com.tellelor.game.core.slot;

/**
 * Base of the slot panels with five reels of three rows. Every 5x3 game draws its reels from the
 * same number of symbols, "pc_" + code + "@00" to "@06".
 */
public abstract class SlotPanel5x3 extends SlotPanel {

    @Override
    public int getReelCount() {
        return 5;
    }

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public int getNumOfSprite() {
        return 7;
    }
}
