/*
 * Adds a faint full-ring background and a centred whole-seconds label to the radial countdown. The
 * background is drawn under the shrinking ring, and the label text is reset only when the second
 * count changes.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisLabel;

public class CircleDigitalCountdown extends CircleCountdown {
	private Drawable bg;
	private VisLabel label;
	private int remainSeconds;

	public CircleDigitalCountdown(long duration) {
		super(duration);
		// The same ring region at 30% alpha, so the emptied part of the ring stays faintly
		// visible.
		bg = ((TextureRegionDrawable) App.getDrawable("circle104line")).tint(new Color(1, 1, 1, 0.3f));
		label = new VisLabel("", "large");
		label.setAlignment(Align.center);
		label.setSize(0, 0);
		addActor(label);
	}

	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		// The label has zero size, so placing its centre here puts the centred text in the middle
		// of the ring.
		label.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// Integer division floors the count, so 2,999 ms left shows 2. The field starts at 0, so
		// the first frame with at least one second left sets the text.
		int remainSeconds = (int) ((duration - getPassed()) / 1000);
		if (this.remainSeconds != remainSeconds) {
			this.remainSeconds = remainSeconds;
			label.setText(String.valueOf(remainSeconds));
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The background is drawn first, so the ring from `super` and then the label appear on
		// top.
		bg.draw(batch, getX(), getY(), getWidth(), getHeight());
		super.draw(batch, parentAlpha);
	}
}
