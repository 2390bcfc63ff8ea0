/*
 * Draws a countdown as a bar inside a tinted nine-patch border; the bar shrinks from full width to
 * zero as the duration given to the constructor runs out. Each draw recomputes the remaining
 * fraction and shades the bar from green toward red, and in the last 30% the bar flashes dark. On
 * the first frame at or past the duration, onFinished runs once, and later frames draw only the
 * border.
 */
package com.tellelor.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.tellelor.game.core.AbstractCountdown;

public class RectCountdown extends AbstractCountdown {
    public RectCountdown(long duration) {
        super(duration);
    }

    private boolean finished = false;
    private final Drawable border = ((NinePatchDrawable) App.getDrawable("rect_border")).tint(new Color(0x23B0E8FF));

    @Override
    public void draw(Batch batch, float parentAlpha) {
        border.draw(batch, getX(), getY(), getWidth(), getHeight());
        if (finished)
            return;
        long passed = this.getPassed();
        // For example, duration 10000 and passed 7500 give a ratio of 0.25.
        float ratio = passed >= duration ? 0 : (float) (duration - passed) / duration;
        if (ratio == 0) {
            finished = true;
            onFinished();
        }
        long mod1000 = passed % 1000;
        ShapeRenderer shapeRenderer = UI.beginShape(batch, ShapeRenderer.ShapeType.Filled);
        // Once ratio is at or below 0.3, the bar is dark during 250-499 and 750-999 ms of each
        // second, so it blinks twice a second.
        if (ratio <= 0.3 && (mod1000 >= 750 || (mod1000 < 500 && mod1000 >= 250)))
            shapeRenderer.setColor(0, 0, 0, parentAlpha * 0.6f);
        else
            shapeRenderer.setColor(1 - ratio, ratio, 0.25f, parentAlpha * 0.6f);
        // The bar is inset by 2 pixels inside the border on every side.
        shapeRenderer.rect(getX() + 2, getY() + 2, ratio * (getWidth() - 4), getHeight() - 4);
        UI.endShape(batch);
    }

    public void onFinished() {
    }
}
