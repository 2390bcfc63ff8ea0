/*
 * Shows the remaining time as text in a label, with an optional background, both centred on the
 * actor's position. The text is rebuilt only when the whole-second count changes. The format is
 * chosen per update: hours if enabled, else minutes, else bare seconds.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.utils.Align;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class DigitalCountdown extends AbstractCountdown {
	protected long remainSeconds;
	protected VisLabel label;
	private boolean showMinute = true;
	private boolean showHour = false;

	public DigitalCountdown(long duration) {
		super(duration);

		// The default look: a `"timer_bg"` image and a label sized to it, so the text centres
		// within the background.
		VisImage bg = new VisImage("timer_bg");
		VisLabel label = new VisLabel("", "medium");
		label.setSize(bg.getWidth(), bg.getHeight());
		label.getColor().set(0x29CA04FF);
		label.setAlignment(Align.center);
		init(bg, label);
	}

	public DigitalCountdown(long duration, VisImage bg, VisLabel label) {
		super(duration);
		init(bg, label);
	}

	public DigitalCountdown(long duration, VisImage bg, VisLabel label, boolean showMinute) {
		super(duration);
		this.showMinute = showMinute;
		init(bg, label);
	}

	/**
	 * `label` must not be null, but `bg` may be. Both are centred on the group's origin, so the
	 * actor's position is the timer's centre.
	 */
	public void init(VisImage bg, VisLabel label) {
		this.label = label;

		if (bg != null) {
			bg.setPosition(0, 0, Align.center);
			addActor(bg);
		}
		label.setPosition(0, 0, Align.center);
		addActor(label);

		// Shows the full duration right away, before the first `act`.
		setRemainSeconds(duration / 1000);
	}

	/**
	 * The hour format takes precedence over the minute format. Changing either flag takes effect
	 * only at the next second change or the next direct call.
	 */
	protected void setRemainSeconds(long seconds) {
		remainSeconds = seconds;
		String t;
		if (shouldShowHour()) {
			t = StringUtil.formatDurationWithHour(seconds);
		} else if (shouldShowMinute()) {
			t = StringUtil.formatDuration(seconds);
		} else {
			t = String.valueOf(seconds);
		}
		label.setText(t);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// While paused the text stays frozen at its last value.
		if (pauseTime > 0L) {
			return;
		}
		// Clamped at 0, so an overrun never shows a negative count.
		long remainSeconds = Math.max(0, (duration - getPassed()) / 1000);
		if (this.remainSeconds != remainSeconds) {
			setRemainSeconds(remainSeconds);
		}
	}

	public long getRemainSeconds() {
		return remainSeconds;
	}

	public VisLabel getLabel() {
		return label;
	}

	public boolean shouldShowMinute() {
		return showMinute;
	}

	public void setShowMinute(boolean showMinute) {
		this.showMinute = showMinute;
	}

	public boolean shouldShowHour() {
		return showHour;
	}

	public void setShowHour(boolean showHour) {
		this.showHour = showHour;
	}
}
