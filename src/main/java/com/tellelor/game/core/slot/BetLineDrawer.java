package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;

/**
 * Draws one bet line as a polyline through x,y pairs given in the parent's coordinates, in the
 * actor's colour, so alpha actions make it blink and fade.
 */
public class BetLineDrawer extends Actor {
    private final float[] vertices;
    private final Color lineColor = new Color();

    public BetLineDrawer(float[] vertices) {
        this.vertices = vertices;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        lineColor.set(getColor());
        lineColor.a *= parentAlpha;

        ShapeRenderer shapeRenderer = App.beginShape(batch, ShapeRenderer.ShapeType.Line);
        Gdx.gl.glLineWidth(8);
        shapeRenderer.setColor(lineColor);
        shapeRenderer.polyline(vertices);
        App.endShape(batch);
    }
}
