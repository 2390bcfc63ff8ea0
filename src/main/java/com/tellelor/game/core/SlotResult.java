package com.tellelor.game.core;

/**
 * One seat's line of a GAMEOVER message.
 */
public class SlotResult {
	public final byte slotId;
	public final byte grade;
	public final long earnedValue;

	public SlotResult(byte slotId, byte grade, long earnedValue) {
		this.slotId = slotId;
		this.grade = grade;
		this.earnedValue = earnedValue;
	}
}
