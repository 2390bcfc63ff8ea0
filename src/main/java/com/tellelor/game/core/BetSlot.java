/*
 * Animates the chips of one bet spot: setting a new bet amount fires chips in from an origin point
 * or flies chips out to it, and a money label shows the running total. setBetAmount works out the
 * difference from the current amount; a rise is split into denominations by Chip.divide and each
 * chip flies in, while a fall takes chips off the end of betChips, flies them away and fires back
 * any overshoot as new chips. Consecutive chips are staggered by a per-chip delay, and the label
 * changes as each chip lands or leaves. betAmount and betChips change at once; the label and chip
 * positions catch up as the animations play.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedList;
import java.util.Map;

public class BetSlot extends Group {
	public static int labelW = 144, labelH = 36;
	
	/**
	 * Target amount of the last setBetAmount call, updated before its animations finish.
	 */
	public long betAmount = 0;
	
	/**
	 * Passed to every new Chip along with its denomination.
	 */
	public int currency = 0;
	
	public final LinkedList<Chip> betChips = new LinkedList<Chip>(); // Add/remove through the animate*(...) methods only
	
	public int chipTX = 0, chipTY = 0; // Translation of each chip if stacked
	public int chipRW = 0, chipRH = 0; // If scattered, each chip is randomly placed in a (rangeWidth, rangeHeight) area around this point
	
	public VisLabel chipLabel;
	
	public BetSlot(int currency) {
		this.currency = currency;
	}
	
	/**
	 * Defers setBetAmount by delay seconds through App.schedule, or runs it at once when delay is
	 * zero or negative; delayStep becomes the per-chip stagger.
	 */
	public void setBetAmountWithDelay(final long betAmount, final Vector2 origin, final float duration, final float delay, final float delayStep) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				BetSlot.this.setBetAmount(betAmount, origin, duration, delayStep);
			}
		};
		
		if (delay > 0){
			App.schedule(r, delay);
		}else{
			r.run();
		}
	}
	
	// Returns the accumulated chip delay, truncated to whole seconds
	public float setBetAmount(long betAmount, Vector2 origin, float animDuration, float animDelayStep) {
		// A negative amount clamps to 0, which clears the stack; an unchanged amount animates
		// nothing and returns 0.
		if (betAmount < 0) {
			betAmount = 0;
		}
		if (this.betAmount == betAmount) {
			return 0;
		}
		
		int duration = 0;
		
		float delay = 0; //delay before animation (if multiple chip)
		
		// A null origin means collect mode: chips come from and go to the centre of the parent
		// group, or of this slot when it has none, with the extra scaling seen in the animate
		// methods.
		boolean collect = origin == null;
		if(origin == null){
			Group parent = getParent();
			
			if (parent == null) {
				parent = this;
			}
			
			origin = parent.localToStageCoordinates(new Vector2(parent.getWidth() / 2, parent.getHeight() / 2));
		}
		long stackAmount = this.betAmount;
		long delta = betAmount - stackAmount;
		this.betAmount = betAmount;
		
		 // The chip list is locked while chips are queued, so the add and poll calls made below
		 // run under this lock.
		 synchronized (betChips) {
			if (delta > 0) {
				App.playSound("chip_take");
				duration += animateBetAmountIncreased(stackAmount, delta, collect, origin, animDuration, delay, animDelayStep);
			}else if (delta < 0){
				duration += animateBetAmountDecreased(stackAmount, -delta, collect, origin, animDuration, delay, animDelayStep);
			}
		}
		 
		 return duration;
	}

	/**
	 * Adds one chip to betChips at once and animates it from the stage point origin to its place
	 * in this slot.
	 */
	public void animateBetChipFired(final long stackAmount, int denomination, final boolean collect, final Vector2 origin, final float duration, float delay) {
		final Chip chip = new Chip(denomination, currency);
		betChips.add(chip);
		
		int cTX = 0;
		int cTY = 0;
		
		// Scattered layout picks a random offset of roughly -chipRW/2 to +chipRW/2 (integer
		// halving). Stacked layout shifts each chip left by chipTX per chip already in the list,
		// so chipTX 3 puts the fourth chip at -9; Y works the same way, upwards for a positive
		// chipTY.
		if(chipRW != 0){
			cTX = (int) Math.round(Math.random() * chipRW - chipRW / 2);
		}else{
			if(chipTX != 0)
				cTX = Math.round(chipTX * -(betChips.size() - 1));
		}
		
		if(chipRH != 0){
			cTY = (int) Math.round(Math.random() * chipRH - chipRH / 2);
		}else{
			if(chipTY != 0)
				cTY = Math.round(chipTY * (betChips.size() -1));
		}
		
		// Every target sits 72 pixels left of the slot's origin point.
		cTX -= 72;
		
		// Converts the target centre into the lower-left corner that moveTo expects.
		int fX = (int) (cTX - chip.getWidth() / 2);
		int fY = (int) (cTY - chip.getHeight() / 2);
		
		// origin is in stage coordinates; converting it to this group's space makes the chip start
		// under it.
		Vector2 olpos = stageToLocalCoordinates(new Vector2(origin));
		chip.setPosition(olpos.x, olpos.y, Align.center);
		addActor(chip);
		
		SequenceAction act = new SequenceAction();
		// A delayed chip stays invisible until its turn, so staggered chips are not seen waiting
		// at the origin.
		if (delay > 0){
			act.addAction(Actions.alpha(0));
			act.addAction(Actions.delay(delay));
			act.addAction(Actions.alpha(1));
		}
		if(collect){
			// In collect mode the chip jumps to double size and then, in a separate action running
			// alongside the move, shrinks back to normal over the same duration.
			act.addAction(Actions.scaleTo(2f, 2f));
			act.addAction(Actions.run(new Runnable() {
				
				@Override
				public void run() {
					chip.addAction(Actions.scaleTo(1f, 1f, duration));
				}
			}));
		}
		
		act.addAction(Actions.moveTo(fX, fY, duration));
		act.addAction(Actions.run(new Runnable() {
			
			@Override
			public void run() {
				App.playSound("chip_throw");
				// stackAmount already includes this chip, so the label counts up chip by chip; a
				// chip taken away again before it landed leaves the label alone.
				if (betChips.contains(chip)) updateBetChipLabel(stackAmount);
			}
		}));
		
		// After landing, collect mode adds a short overshoot to 1.25 and a bouncing settle back to
		// 1.
		if(collect){
			act.addAction(Actions.scaleTo(1.25f, 1.25f, duration/4));
			act.addAction(Actions.scaleTo(1f, 1f, duration, Interpolation.bounceOut));
		}
		
		chip.addAction(act);
	}
	
	/**
	 * segment is the total left on the slot once this chip goes; the label shows it as the chip
	 * starts to leave.
	 */
	private void animateBetChipCollected(final long segment, final Chip chip, final boolean collect, Vector2 origin, final float duration, float delay){
		
		Stage scene = getStage();
		
		// A chip still flying in stops where it is, so that only the move below places it.
		chip.clearActions();
		// The chip's x and y are in this group's space; the chip is then reparented to the stage,
		// so its position is converted to stage coordinates and it can fly outside the slot until
		// it is removed.
		Vector2 olpos = localToStageCoordinates(new Vector2(chip.getX(), chip.getY()));
		chip.setPosition(olpos.x, olpos.y);
		if(scene != null) scene.addActor(chip);
		SequenceAction act = new SequenceAction();
		
		if(delay > 0){
			act.addAction(Actions.delay(delay));
		}
		act.addAction(Actions.run(new Runnable() {
			
			@Override
			public void run() {
				updateBetChipLabel(segment);
			}
		}));
		
		// Collect mode grows the chip to double size during the flight, the reverse of the fired
		// animation.
		if(collect){
			act.addAction(Actions.run(new Runnable() {
				
				@Override
				public void run() {
					chip.addAction(Actions.scaleTo(2f, 2f, duration));
				}
			}));
		}
		
		// Centres the chip on origin, which is in stage coordinates like the chip's new parent.
		act.addAction(Actions.moveTo(origin.x - chip.getWidth() / 2, origin.y - chip.getHeight() / 2, duration));
		act.addAction(Actions.removeActor());
		chip.addAction(act);
	}
	
	// Returns the delay after the last chip
	private float animateBetAmountIncreased(long stacked, long delta, boolean collect, Vector2 origin, float duration, float delay, float delayStep){
		// Keys are denominations and values are counts; walking Chip.chipValues fixes the firing
		// order, and stacked grows per chip so each lands showing the total up to itself.
		Map<Integer, Integer> counts = Chip.divide(delta);
		
		for(int chip: Chip.chipValues){
			Integer count = counts.get(chip);
			if (count != null && count > 0){
				for(int i = 0; i < count; i++){
					stacked += chip;
					animateBetChipFired(stacked, chip, collect, origin, duration, delay);
					delay += delayStep;
				}
			}
		}

		return delay;
	}
	
	// Returns the delay after the last chip
	private float animateBetAmountDecreased(long stacked, long delta, boolean collect, Vector2 origin, float duration, float delay, float delayStep){
		
		long total = 0;
		Chip stackChip;
		
		// Chips come off the end, newest first, until their sum reaches delta or the stack is
		// empty. Example: chips 100 then 500 on a 600 bet, lowered by 200, removes the 500 (total
		// 500) and leaves 100.
		while (total < delta && !betChips.isEmpty()){
			//Take last chip
			stackChip = betChips.pollLast();
			if (stackChip == null) break;
			
			total += stackChip.denomination;
			
			stacked -= stackChip.denomination;
			animateBetChipCollected(stacked, stackChip, collect, origin, duration, delay);
			delay += delayStep;
			
		}
		
		// The overshoot is fired back as new chips: 500 - 200 = 300 in the example, one extra step
		// of delay later and counting up from 100, so the label ends at 400. If the stack ran out
		// first this is negative and nothing is added.
		delta = total - delta;
		
		if (delta > 0){
			// Return back the change
			delay += delayStep;
			delay = animateBetAmountIncreased(stacked, delta, collect, origin, duration, delay, delayStep);
		}
		
		return delay;
	}
	
	
	// Shows the amount on the chip label, or removes the label when nothing is bet
	public void updateBetChipLabel(long newBet) {
		if(newBet > 0){
			String bet = StringUtil.formatMoney(newBet);
			// The label is created once, centred on the slot's origin point, and then reused.
			if(chipLabel == null){
				chipLabel = new VisLabel(bet, "bet_slot");
				chipLabel.setSize(labelW, labelH);
				chipLabel.setAlignment(Align.center);
				chipLabel.setOrigin(Align.center);
				chipLabel.setPosition(0, 0, Align.center);
			}else{
				chipLabel.setText(bet);
			}
			
			// With both scatter ranges set the label goes on top of the chips, otherwise to index
			// 0 behind the stack; re-adding a label already in the group moves it there.
			if(chipRW != 0 && chipRH != 0){
				addActor(chipLabel);
			}else{
				addActorAt(0, chipLabel);
			}
		}else{
			if(chipLabel != null){
				chipLabel.remove();
				chipLabel = null;
			}
		}
	}
}
