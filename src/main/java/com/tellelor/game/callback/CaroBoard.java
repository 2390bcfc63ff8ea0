/*
 * Draws a grid of colCount by rowCount cells and keeps piece actors centred in their cells.
 * sizeChanged recomputes the cell size dx, dy from the current width and height and moves every
 * piece, while addPiece places a new piece using the cell size as it stands. Row 0 is the top row,
 * because y is flipped when positioning.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;

import java.util.LinkedList;

class CaroBoard extends Group {
    static class Piece {
        public byte x, y;
        public Actor symbol;

        public Piece(byte x, byte y, Actor symbol) {
            this.x = x;
            this.y = y;
            this.symbol = symbol;
        }
    }

    /**
     * Cell width and height; both stay 0 until sizeChanged first runs, so a piece added before the
     * board is sized sits at the origin until the next resize.
     */
    protected float dx, dy;
    protected final byte colCount;
    protected final byte rowCount;

    private Color baseLineColor = new Color(0xFFFFFFFF);

    private LinkedList<Piece> pieces = new LinkedList<Piece>();

    public CaroBoard(byte colCount, byte rowCount) {
        this.colCount = colCount;
        this.rowCount = rowCount;
    }

    public void addPiece(int x, int y, Actor symbol) {
        // Coordinates are narrowed to byte, so they must lie in -128..127.
        Piece piece = new Piece((byte) x, (byte) y, symbol);
        pieces.add(piece);
        addActor(piece.symbol);
        applyPosition(piece);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        dx = colCount == 1 ? 0 : (getWidth() / colCount);
        dy = rowCount == 1 ? 0 : (getHeight() / rowCount);

        for (Piece piece : pieces) {
            applyPosition(piece);
        }
    }

    private void applyPosition(Piece piece) {
        // Example: with 15 columns on a width of 600, dx = 40 and column 2 is centred at 2.5 * 40
        // = 100. With 15 rows on a height of 600, row 0 is centred at (15 - 0 - 0.5) * 40 = 580,
        // near the top edge.
        float x = (piece.x + 0.5f) * dx;
        float y = (rowCount - piece.y - 0.5f) * dy;

        piece.symbol.setPosition(x, y, Align.center);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float width = getWidth();
        float height = getHeight();
        float ox = getX();
        float oy = getY();

        ShapeRenderer r = App.beginShape(batch, ShapeRenderer.ShapeType.Line);
        Gdx.gl.glLineWidth(1 / App.clientScale);
        Color c = baseLineColor;
        // The shared colour's alpha is overwritten with parentAlpha on every draw, so the grid
        // fades with its parent.
        c.a = parentAlpha;
        r.setColor(c);

        // Using <= draws colCount + 1 vertical lines, which include both outer borders; lines are
        // offset by getX/getY because they are drawn in the parent's coordinates.
        for (int i = 0; i <= colCount; i++) {
            float x = ox + i * dx;
            r.line(x, oy, x, oy + height);
        }

        for (int i = 0; i <= rowCount; i++) {
            float y = oy + i * dy;
            r.line(ox, y, ox + width, y);
        }
        // The shape renderer is ended and the batch restored before super.draw, so the piece
        // actors are drawn over the grid.
        r.end();
        App.endShape(batch);

        super.draw(batch, parentAlpha);
    }
}
