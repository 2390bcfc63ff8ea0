/*
 * Vertical bet picker with a slider bounded by min and max in step increments, plus and minus
 * buttons that repeat while held, and a confirm button whose label shows the amount. Every change,
 * by drag or by button, goes through the slider's overridden setValue, which copies the result
 * into value and rewrites the label. increase and decrease derive the next amount from value. The
 * confirm button passes the slider's current value to the callback.
 */
package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class PokerBetDialog extends Group {
    private Slider betSlider;
    /**
     * Mirror of the slider value as a long, updated in setValue and read by increase and decrease.
     */
    private long value;
    private int step;

    public PokerBetDialog(final long initialValue, long min, long max, int step, final ArgCallback<Long> callback) {
        this.value = initialValue;
        this.step = step;

        VisImageButton btnIncrease = App.createImageButton("ic_plus_orange", "btn_square_yellow", null);
        VisImageButton btnDecrease = App.createImageButton("ic_minus_orange", "btn_square_yellow", null);

        applyRepeatButton(btnIncrease, new Runnable() {
            @Override
            public void run() {
                increase();
            }
        });
        applyRepeatButton(btnDecrease, new Runnable() {
            @Override
            public void run() {
                decrease();
            }
        });

        Button btnBet = App.createTextButton("", "btn_blue", new Callback() {
            @Override
            public void call() throws Exception {
                // The callback receives the slider value cast to long. When no callback is given,
                // the button does nothing.
                if (callback != null) callback.call((long) betSlider.getValue());
            }
        });
        btnBet.setSize(120, 61);
        final Label confirmBetLabel = new VisLabel("", "m-b-medium");
        confirmBetLabel.setAlignment(Align.center);
        btnBet.row();
        btnBet.add(confirmBetLabel);

        Slider.SliderStyle sliderStyle = new Slider.SliderStyle();
        sliderStyle.background =App.getDrawable("slider-bg-new-vertical");
        sliderStyle.knob = App.getDrawable("slider-knob-new-vertical");

        betSlider = new Slider(min, max, step, true,sliderStyle){
            @Override
            public boolean setValue(float value) {
                boolean r = super.setValue(value);
                PokerBetDialog.this.value = (long)getValue();
                confirmBetLabel.setText(StringUtil.replaceAll(App.getString("POKER.CONFIRM_BET_BUTTON"), "$amount$", StringUtil.formatMoney(PokerBetDialog.this.value)));
                return r;
            }
        };
        betSlider.setSize(62, 340);

        addActor(btnBet);
        addActor(betSlider);
        addActor(btnDecrease);
        addActor(btnIncrease);

        btnBet.setPosition(0, 0, Align.bottomRight);
        betSlider.setPosition(76, 77, Align.bottom);

        btnIncrease.setSize(43, 42);
        btnDecrease.setSize(43, 42);
        btnIncrease.setPosition(76, betSlider.getHeight() + 77 - 10, Align.top);
        btnDecrease.setPosition(76, 77 + 10, Align.bottom);

        // Set last, after the label exists, so the label already shows the amount when the dialog
        // is built.
        betSlider.setValue(initialValue);
    }

    /**
     * Each press runs the action at once and schedules repeats. The wait between runs starts at
     * 0.3 s and drops by 0.05 s per repeat, with a floor of 0.002 s; the waits go 0.3, 0.25, 0.2,
     * 0.15, 0.1, 0.05, and from the seventh run they are at the floor.
     */
    public void applyRepeatButton(final Button b, final Runnable action) {
        b.addListener(new InputListener() {
            private long touchTime;
            private int actionRepeatTime;
            private float repeatStep = 0.05f;

            private void fireAction(final long thisTouchTime) {
                action.run();
                float waitTime = 0.3f - repeatStep * actionRepeatTime;
                if (waitTime < 0.002f) waitTime = 0.002f;
                b.addAction(Actions.sequence(Actions.delay(waitTime), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // A scheduled repeat fires only if touchTime still matches the press that
                        // scheduled it. touchUp sets touchTime to 0 and a new press replaces it,
                        // so older repeat chains stop.
                        if (thisTouchTime == touchTime) fireAction(thisTouchTime);
                    }
                })));
                // The counter stops growing at 300, but the wait already reaches its floor at a
                // count of 6.
                if (actionRepeatTime < 300) actionRepeatTime++;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                touchTime = System.currentTimeMillis();
                actionRepeatTime = 0;
                fireAction(touchTime);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                touchTime = 0;
            }
        });
    }

    public void increase() {
        // value / step is whole-number division, so rounding gets a quotient that is already
        // floored; with value 250 and step 100 this gives 2, then 300. decrease gives 100 for the
        // same input.
        betSlider.setValue((Math.round(value / step) + 1) * step);
    }

    public void decrease() {
        betSlider.setValue((Math.round(value / step) - 1) * step);
    }
}
