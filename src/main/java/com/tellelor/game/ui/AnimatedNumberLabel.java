package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.VisLabel;

/**
 * A label that counts up or down to each new value, showing it as money.
 */
public class AnimatedNumberLabel extends VisLabel {
    private final AnimatedNumber number = new AnimatedNumber() {
        @Override
        public void setText(String text) {
            AnimatedNumberLabel.this.setText(text);
        }
    };

    public AnimatedNumberLabel(long value, String styleName) {
        super("", styleName);
        // The first value shows at once, without counting up to it.
        setValue(value);
        finishAnimation();
    }

    public AnimatedNumberLabel(long value, Label.LabelStyle style) {
        super("", style);
        setValue(value);
        finishAnimation();
    }

    public void setValue(long value) {
        number.setValue(value);
    }

    public void finishAnimation() {
        number.finishAnimation();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        number.act(delta);
    }
}
