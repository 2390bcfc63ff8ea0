/*
 * Draws a radial ring that empties as the countdown runs and removes the actor once its time is
 * up.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.App;
import com.tellelor.game.drawable.RadialSprite;

public class CircleCountdown extends AbstractCountdown {
	private RadialSprite sprite;

	public CircleCountdown(long duration) {
		super(duration);
		sprite = new RadialSprite(((TextureRegionDrawable) App.getDrawable("circle104line")).getRegion(), false);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		long passed = getPassed();
		// Fraction of time left: 1 at the start, 0 at the end. It drives both the ring's sweep and
		// its colour, which fades from green (pct 1) to red.
		float pct = (float) (duration - passed) / duration;
		if (pct > 0) {
			// In the second half the ring keeps its colour for ms in [0,250) and [500,750) and
			// turns black otherwise, so it blinks twice a second.
			long ms = passed % 1000;
			// blink black during the last half of the countdown
			if (pct > 0.5f || (ms < 750 && ms >= 500) || (ms < 250)) {
				sprite.setColor(new Color(1 - pct, pct, 0.25f, 1));
			} else {
				sprite.setColor(new Color(0, 0, 0, 1));
			}
			sprite.setPercent(pct);
		} else {
			onFinished();
		}
	}

	public void onFinished() {
		remove();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The ring is drawn before the children, so child actors paint on top of it.
		sprite.draw(batch, getX(), getY(), getWidth(), getHeight());
		super.draw(batch, parentAlpha);
	}
}
