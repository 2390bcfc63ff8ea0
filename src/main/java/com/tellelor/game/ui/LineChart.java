package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.UI;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of value series. Point i of n sits at x = width * i / (n - 1), and the value range
 * spans the chart height. Horizontal grid lines are drawn every value step from the bottom.
 */
public class LineChart extends WidgetGroup {
    /**
     * The value range of the chart height: the one set with setValueRange, or else the lowest and
     * highest point of all lines.
     */
    protected float appliedMin, appliedMax;
    private boolean rangeSet;
    private float valueStep;
    private boolean displayLabel = true;
    private final List<Line> lines = new ArrayList<>();

    public void setValueRange(float min, float max) {
        rangeSet = true;
        appliedMin = min;
        appliedMax = max;
        invalidate();
    }

    public void setValueStep(float valueStep) {
        this.valueStep = valueStep;
    }

    /**
     * Whether the points show their value.
     */
    public void setDisplayLabel(boolean displayLabel) {
        this.displayLabel = displayLabel;
        invalidate();
    }

    public void addLine(Line line) {
        lines.add(line);
        addActor(line);
        if (!rangeSet) {
            appliedMin = Float.MAX_VALUE;
            appliedMax = -Float.MAX_VALUE;
            for (Line l : lines) {
                for (Point point : l.points) {
                    appliedMin = Math.min(appliedMin, point.value);
                    appliedMax = Math.max(appliedMax, point.value);
                }
            }
        }
        invalidate();
    }

    public List<Line> getLines() {
        return lines;
    }

    private float toY(float value) {
        return getHeight() * (value - appliedMin) / (appliedMax - appliedMin);
    }

    @Override
    public void layout() {
        float width = getWidth();
        for (Line line : lines) {
            line.setSize(width, getHeight());
            int n = line.points.size();
            for (int i = 0; i < n; i++) {
                Point point = line.points.get(i);
                float x = n > 1 ? width * i / (n - 1) : 0;
                float y = toY(point.value);
                point.shape.setPosition(x, y, Align.center);
                point.label.setPosition(x, y, Align.center);
                point.label.setVisible(displayLabel);
            }
        }
    }

    /**
     * The grid and the segments go under the points. A hidden line draws neither.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        float x = getX();
        float y = getY();
        ShapeRenderer sr = UI.beginShape(batch, ShapeRenderer.ShapeType.Filled);
        sr.setColor(1, 1, 1, 0.2f * parentAlpha);
        if (valueStep > 0) {
            for (float value = appliedMin; value <= appliedMax; value += valueStep) {
                sr.rectLine(x, y + toY(value), x + getWidth(), y + toY(value), 1);
            }
        }
        for (Line line : lines) {
            if (!line.isVisible()) {
                continue;
            }
            Color color = line.getColor();
            sr.setColor(color.r, color.g, color.b, color.a * parentAlpha);
            for (int i = 1; i < line.points.size(); i++) {
                Actor from = line.points.get(i - 1).shape;
                Actor to = line.points.get(i).shape;
                sr.rectLine(x + from.getX(Align.center), y + from.getY(Align.center),
                        x + to.getX(Align.center), y + to.getY(Align.center), 2);
            }
        }
        UI.endShape(batch);
        super.draw(batch, parentAlpha);
    }

    /**
     * One series. Its colour, from getColor(), is that of its segments; the point shapes keep the
     * colour of their drawable.
     */
    public static class Line extends Group {
        public final List<Point> points = new ArrayList<>();

        public Line(float[] values, Color color, Drawable pointDrawable, int pointSize) {
            setColor(color);
            for (float value : values) {
                Point point = new Point(value, pointDrawable, pointSize);
                addActor(point.shape);
                addActor(point.label);
                points.add(point);
            }
        }
    }

    public static class Point {
        public final float value;
        public final Actor shape;
        public final Label label;

        private Point(float value, Drawable drawable, int size) {
            this.value = value;
            shape = new Image(drawable);
            shape.setSize(size, size);
            label = new VisLabel(StringUtil.format(value, "#"), "tiny");
        }
    }
}
