/*
 * Draws one bet line as a toggle button: a grid of reels by rows, where each cell is a tinted
 * square except the cell the line passes through on that reel, and a thick polyline joins those
 * cells. The constructor works out the cell centres in local coordinates into pos. Each frame,
 * draw() shifts them by the button's position into usedPos before stroking. Toggling fires the
 * ChangeListener, which calls onStateChanged to mirror the state onto betLine.button and save it.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;

public class BetLineButton extends Button {

    public static float PADDING = 4f, POINT_SIZE = 20;
    private final Color lineColor;
    public final SlotPanel slotPanel;
    public final BetLine betLine;
    private float[] pos, usedPos;
    public Label idLabel;
    /**
     * Each button's own, with the font and the colours passed to its constructor.
     */
    private final Label.LabelStyle checkedLabelStyle = new Label.LabelStyle(), uncheckedLabelStyle = new Label.LabelStyle();

    public BetLineButton(SlotPanel slotPanel, BetLine betLine, ButtonStyle style, int lineColor, int bgColor, int uncheckedColor, int checkedColor) {
        super(style);
        this.slotPanel = slotPanel;
        this.lineColor = new Color(lineColor);
        checkedLabelStyle.font = VisUI.getSkin().getFont("b-small");
        checkedLabelStyle.fontColor = new Color(checkedColor);
        uncheckedLabelStyle.font = VisUI.getSkin().getFont("b-small");
        uncheckedLabelStyle.fontColor = new Color(uncheckedColor);

        // Holds one x,y pair per reel for the polyline; with 5 reels that is 5 * 2 = 10 floats.
        pos = new float[slotPanel.getReelCount() * 2];
        usedPos = new float[slotPanel.getReelCount() * 2];

        // init
        setChecked(betLine.button.isChecked());

        pad(PADDING).defaults().space(PADDING);

        // One tinted drawable is shared by every background cell.
        NinePatchDrawable drawable = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(bgColor));
        for (int i = 0; i < slotPanel.getLineCount(); i++)
        {
            for (int j = 0; j < slotPanel.getReelCount(); j++)
            {
                Cell cell = add().size(POINT_SIZE, POINT_SIZE);
                // lineIds[j] is the row the line takes on reel j. That cell stays empty and only
                // records its centre. If the value is outside 0..lineCount-1, that reel's point
                // stays at (0,0).
                if (betLine.lineIds[j] != i)
                    cell.setActor(new VisImage(drawable));
                else
                {
                    // Centre x of reel j. With PADDING 4 and POINT_SIZE 20, reel 0 gives 14 and
                    // reel 4 gives 4 + 10 + 4 * 24 = 110.
                    pos[2 * j] = PADDING + POINT_SIZE / 2.0f + j * (POINT_SIZE + PADDING);
                    // Rows are counted from the top, so y is flipped: with PADDING 4, POINT_SIZE
                    // 20 and 3 rows, row 0 gets y = 4 + 10 + 2 * 24 = 62 and row 2 gets 14.
                    pos[2 * j + 1] = PADDING + POINT_SIZE / 2.0f + (slotPanel.getLineCount() - 1 - i) * (POINT_SIZE + PADDING);
                }
            }

            row();
        }
        idLabel = new Label("" + betLine.id, isChecked() ? checkedLabelStyle : uncheckedLabelStyle);
        idLabel.setAlignment(Align.left);
        idLabel.setSize(POINT_SIZE, POINT_SIZE);
        int reelCount = slotPanel.getReelCount();
        int lineCount = slotPanel.getLineCount();
        // Places the label by its top-right corner. With 5 reels and 3 rows that is x = 6 * 20 + 7
        // * 4 = 148 and y = 3 * 20 + 4 * 4 = 76. Its 20-wide box then spans 128..148, one PADDING
        // past the 124-wide grid, with its top level with the grid's top.
        idLabel.setPosition((reelCount + 1) * POINT_SIZE + (reelCount + 2) * PADDING, lineCount * POINT_SIZE + (lineCount + 1) * PADDING, Align.topRight);
        addActor(idLabel);

        addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                onStateChanged();
            }
        });

        this.betLine = betLine;
    }

    /**
     * Keeps the label style and betLine.button in step with this button, persists the choice and
     * refreshes the panel's line count and total bet.
     */
    public void onStateChanged() {
        idLabel.setStyle(isChecked() ? checkedLabelStyle : uncheckedLabelStyle);

        betLine.button.setChecked(isChecked());
        betLine.saveState(slotPanel);
        slotPanel.updateSelectedBetLineCount();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        // usedPos is reused every frame rather than reallocated. Even indexes are x and get
        // getX(); odd indexes are y and get getY().
        for (int i = 0; i < pos.length; i++)
            usedPos[i] = pos[i] + (i % 2 == 0 ? getX() : getY());

        ShapeRenderer shapeRenderer = App.beginShape(batch, ShapeRenderer.ShapeType.Line);
        Gdx.gl.glLineWidth(8);
        // lineColor belongs to this button, so setting its alpha here makes the line fade with its
        // parent without touching other buttons.
        lineColor.a = parentAlpha;
        shapeRenderer.setColor(lineColor);
        // libGDX polyline needs at least two points, so the panel must have two or more reels.
        shapeRenderer.polyline(usedPos);
        shapeRenderer.end();
        App.endShape(batch);
    }
}
