package com.tellelor.game.ui;

import com.kotcrab.vis.ui.widget.VisTextButton;

/**
 * A text button whose caption counts up or down to each new value, showing it as money.
 */
public class AnimatedNumberButton extends VisTextButton {
    private final AnimatedNumber number = new AnimatedNumber() {
        @Override
        public void setText(String text) {
            AnimatedNumberButton.this.setText(text);
        }
    };

    public AnimatedNumberButton(long value, VisTextButton.VisTextButtonStyle style) {
        super("", style);
        // The first value shows at once, without counting up to it.
        number.setValue(value);
        number.finishAnimation();
    }

    public void setValue(long value) {
        number.setValue(value);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        number.act(delta);
    }
}
