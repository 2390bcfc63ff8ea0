package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

/**
 * A group that shows its children only inside its own bounds.
 */
public class ClipGroup extends WidgetGroup {

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // What is batched so far is drawn before the clip starts, and the children before it ends.
        batch.flush();
        if (clipBegin()) {
            super.draw(batch, parentAlpha);
            batch.flush();
            clipEnd();
        }
    }
}
