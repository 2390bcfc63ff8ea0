/*
 * Slot dialog for the Exploring Egypt machine, played at one fixed bet. createSlotPanel passes the
 * fixed amount to the panel and limits its bet choices to that single value. The remaining
 * overrides supply the header button colours and the background image.
 */
package com.tellelor.game.place;

import com.tellelor.game.core.slot.ExploringEgyptSlotPanel;
import com.tellelor.game.core.slot.SlotExclusiveDialog;
import com.tellelor.game.core.slot.SlotPanel;

public class ExploringEgyptDialog extends SlotExclusiveDialog {

	private int fixedBetAmount;

	public ExploringEgyptDialog(int fixedBetAmount) {
		this.fixedBetAmount = fixedBetAmount;
	}

	@Override
	public SlotPanel createSlotPanel() {
		return new ExploringEgyptSlotPanel("exploring_egypt", fixedBetAmount) {
			@Override
			public int[] getBetAmountValues() {
				// A one-element array leaves the player no other bet amount to choose.
				return new int[] { ExploringEgyptDialog.this.fixedBetAmount };
			}
		};
	}

	@Override
	protected int getHeaderButtonFgColor() {
		// An RGBA colour value for the header button foreground.
		return 0xffffebff;
	}

	@Override
	protected String getHeaderButtonBg() {
		return "btn_circle_yellowish";
	}

	@Override
	protected String getBackgroundExtension() {
		return "jpg";
	}

	@Override
	protected String getBackgroundPath() {
		return "bg_exploring_egypt_screen";
	}
}
