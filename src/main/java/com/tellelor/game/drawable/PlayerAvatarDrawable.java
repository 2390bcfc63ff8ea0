/*
 * Combines a picture and a frame into one avatar drawable: its minimum size comes from the frame,
 * and each draw paints the picture first, then the frame.
 */
package com.tellelor.game.drawable;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * An avatar drawn borderSize pixels inside its rectangle, with the border drawn over the whole
 * rectangle.
 */
public class PlayerAvatarDrawable extends BaseDrawable {
    private final Drawable texture;
    private final Drawable border;
    private final int borderSize;

    public PlayerAvatarDrawable(Drawable texture, Drawable border, int borderSize) {
        this.texture = texture;
        this.border = border;
        this.borderSize = borderSize;
        // Layouts get the border's minimum width and height; the picture's own minimum is ignored.
        setMinWidth(border.getMinWidth());
        setMinHeight(border.getMinHeight());
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // A 64 by 64 rectangle with borderSize 4 gets the picture at offset 4, 56 by 56.
        texture.draw(batch, x + borderSize, y + borderSize, width - 2 * borderSize, height - 2 * borderSize);
        // Drawn last so the frame covers the picture's edges.
        border.draw(batch, x, y, width, height);
    }
}
