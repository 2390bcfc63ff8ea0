/*
 * Displays one playing card as an image whose face comes from the subclass's getDrawable for the
 * current id and open flag. The face is tinted by the focus, suggestion and highlight flags, in
 * that priority. A caller sets targetX, targetY, targetR and targetS, and animateReturn then
 * moves, scales and rotates the card toward them, raised or lowered by its state. Those actions
 * are kept in animateReturnActions, so a newer return replaces an older one. An optional extra
 * actor is kept centered over the card and is acted and drawn with it.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.LinkedList;

abstract public class PCCard extends VisImage {
	/**
	 * animateReturn multiplies the state by 36, so an up card ends 36 units above its target and a
	 * down card 36 below; STATE_CENTER defaults to 0 and adds no offset.
	 */
	public static byte STATE_DOWN = -1;
	public static byte STATE_CENTER;
	public static byte STATE_UP = 1;

	private Actor animation;
	private int animationHPad, animationVPad;

	private boolean focused;
	private boolean suggested;
	private boolean highlight;
	private boolean ignored;
	private byte state = STATE_CENTER;

	/**
	 * targetX and targetY name the card's center, because animateReturn subtracts half the
	 * drawable's size to get the lower-left position; targetS is used for both axes.
	 */
	public float targetX, targetY, targetR, targetS = 1;
	public final LinkedList<Action> animateReturnActions = new LinkedList<Action>();

	private byte id;
	private boolean open;

	public PCCard (byte id, boolean open) {
		this.id = id;
		this.open = open;
		updateBg();
		// Runs after updateBg has sized the image, so the card starts centered on its parent's
		// origin.
		this.setPosition(-this.getWidth() / 2, -this.getHeight() / 2);
	}

	public void removeAnimation () {
		this.animation = null;
	}

	/**
	 * The animation actor is not added as a child. It uses the same coordinates as the card, grows
	 * by each pad on both sides, and is acted and drawn by this card; a 100 by 140 card with pads
	 * 10 and 20 gives a 120 by 180 actor centered on it.
	 */
	public void setAnimation (Actor animation, int animationHPad, int animationVPad) {
		this.animation = animation;

		this.animationHPad = animationHPad;
		this.animationVPad = animationVPad;

		if (animation != null) {
			animation.setPosition(this.getX() + this.getWidth() / 2, this.getY() + this.getHeight() / 2, Align.center);
			animation.setSize(this.getWidth() + animationHPad * 2, this.getHeight() + animationVPad * 2);
		}
	}

	@Override
	protected void positionChanged () {
		super.positionChanged();
		Actor animation = this.animation;
		if (animation != null)
			animation.setPosition(this.getX() + this.getWidth() / 2, this.getY() + this.getHeight() / 2, Align.center);
	}

	@Override
	protected void sizeChanged () {
		super.sizeChanged();
		Actor animation = this.animation;
		if (animation != null)
			animation.setSize(this.getWidth() + this.animationHPad * 2, this.getHeight() + this.animationVPad * 2);
	}

	@Override
	public void act (float delta) {
		super.act(delta);

		Actor animation = this.animation;
		if (animation != null) {
			animation.act(delta);
		}
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		Actor animation = this.animation;
		if (animation != null)
			animation.draw(batch, parentAlpha);
	}

	public void updateBg () {
		// Focused wins over suggested, which wins over highlight; with none of them set, the plain
		// face is used. The size is then reset from the drawable and the origin recentered, so
		// scale and rotation act about the middle.
		TextureRegionDrawable drawable = this.getDrawable(this.id, this.open);
		if (this.focused) {
			this.setDrawable(drawable.tint(new Color(0xffff44ff)));
		} else if (this.suggested) {
			this.setDrawable(drawable.tint(new Color(0xffffccff)));
		} else if (this.highlight) {
			this.setDrawable(drawable.tint(new Color(0x88ffccff)));
		} else {
			this.setDrawable(drawable);
		}

		this.setSize(drawable.getMinWidth(), drawable.getMinHeight());
		setOrigin(Align.center);
	}

	/**
	 * Squeezes the card to a tenth of its width over 0.2 s, swaps the face at the narrowest point,
	 * then widens it back over 0.2 s, giving a 0.4 s flip.
	 */
	public void animateUpdateBg () {
		this.addAction(Actions.sequence(Actions.scaleTo(0.1f, 1, 0.2f), Actions.run(new Runnable() {
			@Override
			public void run () {
				updateBg();
			}
		}), Actions.scaleTo(1, 1, 0.2f)));
	}

	public void changeFace (byte id, boolean open, boolean animate) {
		// An unchanged face returns early, so no needless flip plays.
		if (this.id == id && this.open == open) {
			return;
		}

		this.id = id;
		this.open = open;

		if (animate) {
			animateUpdateBg();
		} else {
			updateBg();
		}
	}

	public float calcReturnDuration () {
		float offsetX = 0;
		// The estimate is 0.2 s plus 1 s per 2000 units of distance. A card 600 by 800 away gives
		// 0.7 s.
		// The same raise as animateReturn's.
		float offsetY = this.suggested ? 12 : this.state * 36;
		// Both deltas use the same final spot as animateReturn, measured from the current
		// lower-left corner.
		float dx = this.targetX + offsetX - (this.getDrawable().getMinWidth() / 2) - this.getX();
		float dy = this.targetY + offsetY - (this.getDrawable().getMinHeight() / 2) - this.getY();
		return 0.2f + (float)Math.sqrt(dx * dx + dy * dy) / 2000;
	}

	public void animateReturn (float duration) {
		this.animateReturn(duration, null);
	}

	public void animateReturn (float duration, Runnable done) {
		// This card's earlier return actions are taken off the actor first, so a new call replaces
		// an in-flight move instead of running alongside it.
		this.clearAnimateReturnActions();

		float finalX = this.targetX;
		float finalY = this.targetY;

		if (this.suggested) {
			finalY += 12;
		} else {
			finalY += this.state * 36;
		}

		finalX -= (this.getDrawable().getMinWidth() / 2);
		finalY -= (this.getDrawable().getMinHeight() / 2);

		// Each property is touched only when it differs from its target. With zero duration it is
		// set at once; otherwise a timed action is queued.
		if (this.getX() != finalX || this.getY() != finalY) {
			if (duration == 0) {
				this.setPosition(finalX, finalY);
			} else {
				this.animateReturnActions.add(Actions.moveTo(finalX, finalY, duration));
			}
		}

		if (this.getScaleX() != this.targetS || this.getScaleY() != this.targetS) {
			if (duration == 0) {
				this.setScale(targetS);
			} else {
				this.animateReturnActions.add(Actions.scaleTo(this.targetS, this.targetS, duration));
			}
		}

		if (this.getRotation() != this.targetR) {
			if (duration == 0) {
				this.setRotation(targetR);
			} else {
				this.animateReturnActions.add(Actions.rotateTo(targetR, duration));
			}
		}

		if (done != null) {
			if (duration == 0) {
				done.run();
			} else if (!animateReturnActions.isEmpty()) {
				// run the callback once the first queued action has finished
				Action first = animateReturnActions.removeFirst();
				SequenceAction seq = new SequenceAction();
				seq.addAction(first);
				seq.addAction(Actions.run(done));
				animateReturnActions.addFirst(seq);
			} else {
				// Nothing needed to change, so the callback is queued alone and runs on the next
				// act.
				animateReturnActions.add(Actions.run(done));
			}
		}

		this.startAnimateReturnActions();
	}

	protected void clearAnimateReturnActions () {
		for (Action action : this.animateReturnActions) {
			this.removeAction(action);
		}

		this.animateReturnActions.clear();
	}

	protected void startAnimateReturnActions () {
		for (Action action : this.animateReturnActions) {
			this.addAction(action);
		}
	}

	protected abstract TextureRegionDrawable getDrawable (byte id, boolean open);

	public boolean isFocused () {
		return focused;
	}

	public void setFocused (boolean focused) {
		this.focused = focused;
		updateBg();
	}

	public boolean isSuggested () {
		return suggested;
	}

	/**
	 * Returns true and redraws only when the flag actually changed; setHighlight works the same
	 * way, while setFocused always redraws.
	 */
	public boolean setSuggested (boolean suggested) {
		if (this.suggested == suggested) {
			return false;
		}

		this.suggested = suggested;
		updateBg();

		return true;
	}

	public boolean isHighlight () {
		return highlight;
	}

	public boolean setHighlight (boolean highlight) {
		if (this.highlight == highlight) {
			return false;
		}

		this.highlight = highlight;
		updateBg();

		return true;
	}

	public boolean isIgnored () {
		return ignored;
	}

	public void setIgnored (boolean ignored) {
		this.ignored = ignored;
	}

	public byte getState () {
		return state;
	}

	public void setState (byte state) {
		// Applies the new raise at once by snapping to the target with duration zero.
		this.state = state;
		this.animateReturn(0);
	}

	public byte getId () {
		return id;
	}

	public boolean isOpen () {
		return open;
	}
}
