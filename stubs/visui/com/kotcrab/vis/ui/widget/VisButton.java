package com.kotcrab.vis.ui.widget;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.kotcrab.vis.ui.VisUI;

/**
 * Stand-in for a class VisUI 1.5.2 lacks: the code names com.kotcrab.vis.ui.widget.VisButton, which
 * no VisUI release has. It is a Button with its style from the VisUI skin, with the constructors
 * the code calls.
 */
public class VisButton extends Button {

    public VisButton() {
        super(VisUI.getSkin());
    }

    public VisButton(String styleName) {
        super(VisUI.getSkin(), styleName);
    }

    public VisButton(ButtonStyle style) {
        super(style);
    }
}
