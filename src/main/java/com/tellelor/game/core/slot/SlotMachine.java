/*
 * Lays out a row of reels inside a clipped group, starts them spinning one after another and
 * tracks how many are still turning. Each reel is an anonymous Reel subclass whose status callback
 * adjusts the shared spinning counter and then calls spinningChanged, so a subclass can react
 * whenever any reel starts or stops. The size comes from pack or from an outside setSize, and
 * either way sizeChanged recenters the reels.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.ClipGroup;

/**
 * Slot machine.
 * 
 */
public class SlotMachine extends ClipGroup {
	private final float hSpace;
	private final float vSpace;
	private final int numberOfSlice;
	private Reel[] reels;
	/** The number of reels that are spinning. */
	private int spinning = 0;

	public SlotMachine(Drawable[] slices, int numberOfReel, float scale,
			final int stops, float hSpace, float vSpace) {
		this.hSpace = hSpace;
		this.vSpace = vSpace;
		this.numberOfSlice = stops;

		reels = new Reel[numberOfReel];
		for (int i = 0; i < reels.length; i++) {
			// Each reel gets stops + 2 as its count argument, but pack sizes the height by stops
			// alone.
			Reel reel = new Reel(slices, stops + 2, scale, vSpace) {
				@Override
				public void reelStatusChange(boolean spinning) {
					super.reelStatusChange(spinning);
					if (spinning)
						SlotMachine.this.spinning++;
					else
						SlotMachine.this.spinning--;
					SlotMachine.this.spinningChanged();
				}
			};
			addActor(reel);

			reels[i] = reel;
		}
	}

	public void pack() {
		// Gives one horizontal spacing per reel and one vertical spacing per stop; for example, 5
		// reels at 150.8 give a width of 754.
		setSize(hSpace * reels.length, vSpace * numberOfSlice);
	}

	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		updateReelPosition();
	}

	private void updateReelPosition() {
		// Centres the whole row: the reel centres span hSpace * (n - 1). With a width of 754, 5
		// reels and hSpace 150.8, the first centre is (754 - 603.2) / 2 = 75.4, then 226.2, and so
		// on up to 678.6.
		float startX = (getWidth() - (hSpace) * (reels.length - 1)) / 2;
		for (Reel reel : reels) {
			reel.setPosition(startX, getHeight() / 2, Align.center);
			startX += hSpace;
		}
	}

	public void spin(final int numberOfStops, final int rotation,
			final float interval, final byte[][] ids) {
		for (int i = 0; i < reels.length; i++) {
			final Reel reel = reels[i];
			final byte[] reelIds = ids[i];
			// Reel i starts interval * i seconds later, so reel 0 starts at once; ids needs at
			// least one row per reel or the loop throws.
			App.schedule(new Runnable() {

				@Override
				public void run() {
					reel.spin(numberOfStops, rotation, reelIds);

				}
			}, interval * i);
		}
	}

	public Reel[] getReels() {
		return reels;
	}

	public boolean isSpinning() {
		return spinning > 0;
	}

	protected void spinningChanged() {

	}
}
