/*
 * Counts down the start of a match with a popping label, each step played when the whole-second
 * count changes. One constructor shows bare numbers; the other shows a begin caption over a
 * background, then numbers, then an end caption. The end caption is shown at zero and its label
 * group is then removed.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class MatchStartCountdown extends AbstractCountdown {
	protected long remainSeconds;
	protected VisLabel label;
	protected Group labelGroup;
	protected VisImage bg;
	protected long beginSeconds;
	private String endCaption;

	public MatchStartCountdown(long duration) {
		super(duration);
		label = new VisLabel("", "number-xxx-large");
		label.getColor().set(0xffff00ff);
		label.setSize(240, 96);
		// The label is centred on the group's origin, so scaling the group shrinks the text toward
		// its centre.
		label.setPosition(0, 0, Align.center);
		label.setAlignment(Align.center);
		// Added to the actor here, then moved into `labelGroup`, since `addActor` takes it from
		// its previous parent.
		addActor(label);

		beginSeconds = duration / 1000;
		labelGroup = new Group();
		labelGroup.addActor(label);
		addActor(labelGroup);
	}

	public MatchStartCountdown(long duration, String beginCaption, String endCaption) {
		super(duration);

		bg = new VisImage("title_bg");
		labelGroup = new Group();
		label = new VisLabel(beginCaption, "b-large", new Color(0xffffffff));
		label.setPosition(0, 0, Align.center);
		label.setAlignment(Align.center);
		labelGroup.addActor(label);

		bg.setPosition(0, 0, Align.center);
		addActor(bg);
		addActor(labelGroup);

		// Two seconds are held for the caption. For a 5,000 ms duration, `beginSeconds` is 3: at 5
		// and 4 the caption stays, at 3 it pops out, 2 and 1 show digits, and 0 shows the end
		// caption.
		beginSeconds = duration / 1000 - 2;
		this.endCaption = endCaption;
	}

	protected void setRemainSeconds(long seconds) {
		remainSeconds = seconds;
		// Zero plays the end caption once, then the action removes the whole label group.
		if (seconds == 0) {
			App.playSound("beep");
			label.setText(endCaption);
			labelGroup.addAction(Actions.sequence(
				Actions.scaleTo(1, 1),
				Actions.delay(0.5f),
				Actions.scaleTo(0, 0, 0.5f),
				Actions.removeActor()
			));
			setScale(1);
		} else if (seconds == beginSeconds) {
			labelGroup.addAction(Actions.sequence(
				Actions.scaleTo(1, 1),
				Actions.delay(0.3f),
				Actions.scaleTo(0, 0, 0.5f)
			));
		} else if (seconds < beginSeconds) {
			App.playSound("beep");
			label.setText(String.valueOf(seconds));
			labelGroup.addAction(Actions.sequence(
				Actions.scaleTo(1, 1),
				Actions.delay(0.3f),
				Actions.scaleTo(0, 0, 0.5f)
			));
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// The field starts at 0, so the first frame with time left triggers the first step.
		long remainSeconds = Math.max(0, (duration - getPassed()) / 1000);
		if (this.remainSeconds != remainSeconds) {
			setRemainSeconds(remainSeconds);
		}
	}
}
