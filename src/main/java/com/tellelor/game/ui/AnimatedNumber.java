/*
 * Eases a displayed money amount toward a target over 1500 ms. setValue stores the target, and
 * each act call moves the shown amount a stepped fraction of the way toward it. updateText passes
 * the formatted amount to the subclass's setText only when the amount has changed, and
 * finishAnimation jumps straight to the target.
 */
package com.tellelor.game.ui;

import com.tellelor.util.StringUtil;

public abstract class AnimatedNumber {

    private long value = 0;
    private long actStartTime;
    private long actBeginValue = 0;
    private long actTargetValue = 0;
    private long actCurrentValue = 0;
    /**
     * Starts at Long.MIN_VALUE so that the first updateText call normally writes the text.
     */
    private long textValue = Long.MIN_VALUE;

    public long getValue() {
        return value;
    }

    public void setValue(long val) {
        value = val;
    }

    public void act(float delta) {
        if (actCurrentValue != value) {
            long time = System.currentTimeMillis();

            // A changed target restarts the clock from the amount now shown, so retargeting
            // partway through continues from there instead of jumping.
            if (actTargetValue != value) {
                actStartTime = time;
                actBeginValue = actCurrentValue;
                actTargetValue = value;
            }

            if (time >= actStartTime + 1500) {
                actCurrentValue = value;
            } else {
                // progress is stepped in 100 ms increments over a 1500 ms animation
                long dt = (time - actStartTime) / 100 * 100;
                // Example: going from 0 to 1000, at 750 ms dt is 700 and the shown amount is 1000
                // * 700 / 1500 = 466.
                actCurrentValue = actBeginValue + (actTargetValue - actBeginValue) * dt / 1500;
            }

            updateText();
        }
    }

    public void updateText() {
        if (textValue == actCurrentValue) return;
        setText(StringUtil.formatMoney(actCurrentValue));
        textValue = actCurrentValue;
    }

    public abstract void setText(String text);

    public void finishAnimation() {
        actCurrentValue = value;
        updateText();
    }

}
