/*
 * Shows remote rows as cards in a grid of numberOfColumn columns. Each data row becomes a card of
 * "name: value" lines, with an optional 1-based index line first. Cards fill pre-reserved empty
 * cells in order, and a fresh row of cells is reserved when the current one is full. addHeaderRow
 * sets cellIndex to -1, and currentRow is empty until a row is reserved, so it must be called
 * before the first addDataRow.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

public class RemoteDataGridPanel extends RemoteDataPanel {
    private final int numberOfColumn;
    /**
     * Cells of the grid row being filled; cellIndex is the next free slot in it.
     */
    private final Cell[] currentRow;
    private int cellIndex;

    public RemoteDataGridPanel(VisTable contentTable, String commandCode, int numberOfColumn) {
        super(contentTable, commandCode);
        this.contentTable.top().left().defaults().space(10);
        this.numberOfColumn = numberOfColumn;
        this.currentRow = new Cell[this.numberOfColumn];
    }

    @Override
    public void addHeaderRow() {
        this.cellIndex = -1;
    }

    @Override
    public void addDataRow(Object[] data, int rowIndex) {
        Table item = createItem();
        if(this.shouldDisplayIndexColumn()) addIndexAttr(item, data, rowIndex);

        for (int colIndex = 0; colIndex < data.length; colIndex++) {
            addDataAttr(item, data, rowIndex, colIndex);
        }

        // With 3 columns, cards 1 to 3 take slots 0 to 2; card 4 finds cellIndex at 3 and starts a
        // new grid row.
        if(this.cellIndex < 0 || this.cellIndex >= numberOfColumn) {
            this.contentTable.row();
            reserveRow();
        }

        this.currentRow[this.cellIndex++].setActor(item);
    }

    public Table createItem() {
        Table table = new VisTable().pad(10).background(App.getDrawable("textfield"));
        table.defaults().space(4).pad(2, 4, 2, 4);
        return table;
    }

    protected void addIndexAttr(Table item, Object[] data, int rowIndex) {
        addItemAttr(item, this.indexColumnName, String.valueOf(rowIndex + 1));
    }

    protected Cell addDataAttr(Table item, Object[] data, int rowIndex, int colIndex) {
        Object object = data[colIndex];
        Column column = this.columns[colIndex];
        // Hidden long columns add no line and return null.
        if(column.type == TYPE_LONG_HIDDEN) return null;

        Cell cell = addItemAttr(item, column.name, this.formatColumnValue(object, column));
        formatItemAttr(cell, column, rowIndex, colIndex);
        return cell;
    }

    protected void formatItemAttr(Cell cell, Column column, int rowIndex, int colIndex) {
        Label label = (Label) cell.getActor();
        // Every label wraps, and wrapped-string columns are also scaled to 0.9.
        if(column.type == TYPE_STRING_WRAP) label.setFontScale(.9f);
        label.setWrap(true);
    }

    private Cell addItemAttr(Table item, String name, String value) {
        Cell cell = item.add(new VisLabel(name + ": " + value, "m-small")).growX();
        item.row();
        return cell;
    }

    private void reserveRow() {
        for (int i = 0; i < this.numberOfColumn; i++) {
            // The width is worked out from the table width at layout time, minus the 10 px gaps
            // that match the defaults; for example, 880 wide with 3 columns gives (880 - 20) / 3 ≈
            // 286.7.
            this.currentRow[i] = this.contentTable.add().width(new Value() {
                @Override
                public float get(Actor context) {
                    return (contentTable.getWidth() - (numberOfColumn - 1) * 10) / numberOfColumn;
                }
            }).fill();
        }

        this.cellIndex = 0;
    }
}
