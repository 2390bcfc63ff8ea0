package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;

/**
 * Holds one actor at the left, vertically centred, and cuts off what does not fit. Its minimum
 * width is 0, so a long content never widens the layout around it.
 */
public class ClipPane extends Container<Actor> {

    public ClipPane(Actor content) {
        super(content);
        left();
        minWidth(0);
        setClip(true);
    }
}
