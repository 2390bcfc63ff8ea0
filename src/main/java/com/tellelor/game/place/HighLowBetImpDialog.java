/*
 * A HighLowBetDialog variant whose getType always returns zero.
 */
package com.tellelor.game.place;

public class HighLowBetImpDialog extends HighLowBetDialog {
    @Override
    public byte getType() {
        return 0;
    }
}
