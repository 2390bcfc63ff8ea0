package com.tellelor.game.drawable;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * Draws the part of a texture region that a hand sweeps from 12 o'clock through percent of a full
 * turn, like a countdown ring that empties as percent falls. The hand turns counterclockwise
 * unless clockwise is set.
 */
public class RadialSprite {
    /**
     * Angles from 12 o'clock at which the hand reaches a corner of the rectangle, ending with the
     * full turn. Between two of them the swept part is one triangle.
     */
    private static final float[] CORNERS = {45, 135, 225, 315, 360};

    private final TextureRegion region;
    private final boolean clockwise;
    /**
     * One quad of x, y, colour, u, v per triangle, with its last two corners the same.
     */
    private final float[] vertices = new float[CORNERS.length * 20];
    private float color = Color.WHITE.toFloatBits();
    private float percent = 1;

    public RadialSprite(TextureRegion region, boolean clockwise) {
        this.region = region;
        this.clockwise = clockwise;
    }

    public void setColor(Color color) {
        this.color = color.toFloatBits();
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void draw(Batch batch, float x, float y, float width, float height) {
        float end = 360 * percent;
        float from = 0;
        int n = 0;
        for (float corner : CORNERS) {
            if (from >= end) {
                break;
            }
            float to = Math.min(corner, end);
            n = put(n, x, y, width, height, 0.5f, 0.5f);
            n = putEdge(n, x, y, width, height, from);
            n = putEdge(n, x, y, width, height, to);
            n = putEdge(n, x, y, width, height, to);
            from = to;
        }
        if (n > 0) {
            batch.draw(region.getTexture(), vertices, 0, n);
        }
    }

    /**
     * Puts the point where the hand at the angle meets the edge of the rectangle.
     */
    private int putEdge(int n, float x, float y, float width, float height, float angle) {
        float dx = MathUtils.sinDeg(angle);
        float dy = MathUtils.cosDeg(angle);
        float scale = 0.5f / Math.max(Math.abs(dx), Math.abs(dy));
        return put(n, x, y, width, height, 0.5f + (clockwise ? dx : -dx) * scale, 0.5f + dy * scale);
    }

    /**
     * Puts the vertex at the fractions fx, fy of the rectangle and the region.
     */
    private int put(int n, float x, float y, float width, float height, float fx, float fy) {
        vertices[n++] = x + fx * width;
        vertices[n++] = y + fy * height;
        vertices[n++] = color;
        vertices[n++] = region.getU() + fx * (region.getU2() - region.getU());
        vertices[n++] = region.getV2() + fy * (region.getV() - region.getV2());
        return n;
    }
}
