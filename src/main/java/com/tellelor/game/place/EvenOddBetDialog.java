/*
 * Same as the high-low bet dialog, except getType reports type 1.
 */
package com.tellelor.game.place;

public class EvenOddBetDialog extends HighLowBetDialog {
	@Override
	public byte getType() {
		return 1;
	}
}
