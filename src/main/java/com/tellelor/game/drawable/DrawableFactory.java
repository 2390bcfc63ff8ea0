package com.tellelor.game.drawable;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Wraps a loaded image into the drawable that shows it.
 */
public interface DrawableFactory {
    Drawable create(Drawable texture);
}
