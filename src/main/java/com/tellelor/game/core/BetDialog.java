/*
 * Shows a modal bet picker: a large amount label over a stepped slider, hold-to-repeat minus and
 * plus buttons beside the slider, and six preset buttons below it. Every way of changing the
 * slider (dragging, the repeating buttons, a preset) ends in update(), which keeps the label in
 * step with the slider value. The constructor builds the slider and gives it its starting value,
 * so createUI can read its step and maximum when it lays out the presets. OK reports the slider
 * value as a long through the callback; CANCEL reports null.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class BetDialog extends AppDialog {
	private Button plusButton, minusButton;
	private VisSlider amountSlider;
	private VisLabel amountLabel = new VisLabel("", "n-large");
	/**
	 * Receives the chosen amount, or null on cancel; it may itself be null, in which case neither
	 * button reports anything.
	 */
	private final ArgCallback<Long> callback;
	
	public BetDialog(String title, long amount, long minAmount, long maxAmount, int step, ArgCallback<Long> callback) {
		super(title, true);
		this.callback = callback;
		
		plusButton = new VisImageButton(App.getDrawable("btn_plus"));
		minusButton = new VisImageButton(App.getDrawable("btn_minus"));
		applyRepeatButton(plusButton, new Runnable() {
			public void run() {
				increase();
			}
		});
		applyRepeatButton(minusButton, new Runnable() {
			public void run() {
				decrease();
			}
		});

		// The fourth argument is the slider's step size, which increase, decrease and the presets
		// all use as their unit.
		amountSlider = new VisSlider(minAmount, maxAmount, step, false);
		amountSlider.addListener(new InputListener() {
			// Returning true claims the touch, so this listener also receives the drag and release
			// events that refresh the label.
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				update();
				return true;
			}

			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				update();
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				update();
			}
		});
		// The slider clamps the starting amount into its range; update() then shows the value the
		// slider actually kept.
		amountSlider.setValue(amount);
		update();
	}
	
	protected void createUI(Table cells) {
		cells.padTop(24).defaults().space(12);
		
		cells.add(amountLabel).padBottom(16).colspan(3).row();
		
		cells.add(minusButton);
		cells.add(amountSlider).size(360, 72);
		cells.add(plusButton).row();
		
		VisTable presets = new VisTable();
		cells.add(presets).colspan(3).padTop(16).padBottom(8);
		presets.defaults().space(16, 32, 16, 32);
		// Presets are 1, 5, 10 and 20 steps, then about half the maximum, then the maximum itself.
		addFixedButton(presets, (long) (amountSlider.getStepSize() * 1));
		addFixedButton(presets, (long) (amountSlider.getStepSize() * 5));
		addFixedButton(presets, (long) (amountSlider.getStepSize() * 10));
		presets.row();
		addFixedButton(presets, (long) (amountSlider.getStepSize() * 20));
		// Half the maximum, rounded to a whole number of steps: with step 100 and maximum 5,000,
		// 5,000 / 200 = 25 steps, giving 2,500.
		addFixedButton(presets, (long) (amountSlider.getStepSize() * Math.round(amountSlider.getMaxValue() / (amountSlider.getStepSize() * 2))));
		addFixedButton(presets, (long) amountSlider.getMaxValue());
		
		addButton("OK", 1, new Callback() {
			@Override
			public void call() throws Exception {
				if(callback != null) {
					callback.call((long) amountSlider.getValue());
				}
			}
		});
		
		addButton("CANCEL", 0, new Callback() {
			@Override
			public void call() throws Exception {
				if(callback != null) {
					callback.call(null);
				}
			}
		});
	}
	
	private void addFixedButton(Table presets, final long value) {
		VisTextButton.VisTextButtonStyle buttonStyle = new VisTextButton.VisTextButtonStyle();
		NinePatchDrawable patch = (NinePatchDrawable)App.getDrawable("btn_buy_lucky_wheel");
		// Both states tint the same nine-patch with the same RGB and differ only in the alpha
		// byte, so hovering makes the button more opaque.
		buttonStyle.up = patch.tint(new Color(0x43a6ac30));
		buttonStyle.over = patch.tint(new Color(0x43a6ac80));
		buttonStyle.font = VisUI.getSkin().getFont("medium");
		final VisTextButton button = new VisTextButton(StringUtil.formatMoney(value), buttonStyle);
		UI.addClickCallback(button, new Callback() {
			@Override
			public void call() {
				amountSlider.setValue(value);
				update();
			}
		});
		// A preset outside the slider's range, such as 20 steps when the maximum is smaller, stays
		// visible but cannot be pressed.
		if(value > amountSlider.getMaxValue() || value < amountSlider.getMinValue()) {
			button.setDisabled(true);
			button.setTouchable(Touchable.disabled);
		}
		presets.add(button).size(136, 52);
		
		VisImage coinHeap = new VisImage("coin_heap");
		button.addActor(coinHeap);
		// The coin image is a child of the button, centred vertically 16 pixels from its left
		// edge; the label's left padding keeps the text clear of it.
		coinHeap.setPosition(16, button.getHeight() / 2, Align.left);
		button.getLabelCell().padLeft(32);
	}
	
	/**
	 * Makes a held button repeat its action: it runs at once on press, then again after 0.3 s,
	 * 0.25 s, 0.2 s and so on, 0.05 s less each time, down to 0.002 s from the seventh run on.
	 * Each press stamps touchTime, and a scheduled repeat fires only while the stamp still
	 * matches, so release (which zeroes it) or a newer press ends the chain.
	 */
	public void applyRepeatButton(final Button button, final Runnable action) {
		button.addListener(new InputListener() {
			private float acceleration = 0.05f;
			private long touchTime;
			private int actionRepeatTime;

			private void fireAction(final long thisTouchTime) {
				action.run();
				float delay = 0.3f - actionRepeatTime * acceleration;
				if (delay < 0.002f) {
					delay = 0.002f;
				}
				button.addAction(Actions.sequence(Actions.delay(delay), Actions.run(new Runnable() {
					public void run() {
						if (thisTouchTime == touchTime) {
							fireAction(thisTouchTime);
						}
					}
				})));
				// Caps the counter while the button is held; past 6 it no longer shortens the
				// delay anyway.
				if (actionRepeatTime < 300) {
					actionRepeatTime++;
				}
			}

			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				touchTime = System.currentTimeMillis();
				actionRepeatTime = 0;
				fireAction(touchTime);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				touchTime = 0;
			}
		});
	}
	
	public void increase(){
		// The slider clamps a step past either end, so holding a button at a limit keeps showing
		// the same value.
		amountSlider.setValue(amountSlider.getValue() + amountSlider.getStepSize());
		update();
	}

	private void decrease(){
		amountSlider.setValue(amountSlider.getValue() - amountSlider.getStepSize());
		update();
	}
	
	public void update(){
		amountLabel.setText(StringUtil.formatLongMoney((long) amountSlider.getValue()));
	}
	
	/**
	 * Builds the dialog, hands it to App.showDialog and returns it so the caller can keep a
	 * reference.
	 */
	public static BetDialog prompt(String title, long amount, long minAmount, long maxAmount, int step, ArgCallback<Long> callback) {
		BetDialog dlg = new BetDialog(title, amount, minAmount, maxAmount, step, callback);
		App.showDialog(dlg);
		return dlg;
	}
}
