package com.tellelor.game.drawable;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.tellelor.game.App;

/**
 * A track over the whole rectangle with the done part filled border pixels inside it.
 */
public class ProgressBarDrawable extends BaseDrawable {
    private final Drawable track = App.getDrawable("progress_after");
    private final Drawable fill = App.getDrawable("progress_before");
    private final int border;
    private final float percent;

    /**
     * percent runs from 0 to 1; values outside are clamped, and NaN (a 0 / 0 progress) counts as 0.
     */
    public ProgressBarDrawable(int border, float percent) {
        this.border = border;
        this.percent = Float.isNaN(percent) ? 0 : MathUtils.clamp(percent, 0f, 1f);
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        track.draw(batch, x, y, width, height);
        if (percent > 0) {
            fill.draw(batch, x + border, y + border, (width - 2 * border) * percent, height - 2 * border);
        }
    }
}
