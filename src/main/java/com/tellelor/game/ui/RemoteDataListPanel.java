/*
 * Renders remote data as a grid in the shared content table: a header row of visible column names,
 * then one row of labels per data row, with an optional leading index column that numbers rows
 * from 1. The base class parses server replies and calls addHeaderRow and addDataRow. Each cell's
 * text comes from the base formatter, its alignment from the column type, and its style from the
 * VisUI skin by row parity. Hidden-long columns get neither a header nor a cell, so header and
 * data columns stay in step.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.HashMap;
import java.util.Map;

public class RemoteDataListPanel extends RemoteDataPanel {
	/**
	 * Styles keyed by row parity and column index, such as "odd_2", or "even_-1" for the index
	 * column; filled lazily by getCellLabelStyle.
	 */
	private Map<String, Label.LabelStyle> cachedCellStyle = new HashMap<>();

	public RemoteDataListPanel(VisTable contentTable, String commandCode) {
		super(contentTable, commandCode);
		// Rows stack from the top with no gaps between cells.
		contentTable.top().defaults().space(0);
	}

	@Override
	public void addHeaderRow() {
		if (shouldDisplayIndexColumn()) {
			addHeaderCell(getIndexColumnName());
		}

		for (Column column : columns) {
			if (column.type != TYPE_LONG_HIDDEN) {
				addHeaderCell(column.name);
			}
		}
		contentTable.row();
	}

	@Override
	public void addDataRow(Object[] values, int rowIndex) {
		if (shouldDisplayIndexColumn()) {
			addIndexCell(values, rowIndex);
		}

		for (int i = 0; i < values.length; i++) {
			// Every column is passed on; addDataCell returns null for hidden columns and adds
			// nothing for them.
			addDataCell(values, rowIndex, i);
		}
		contentTable.row();
	}

	protected void addHeaderCell(String text) {
		VisLabel label = new VisLabel(text, getHeaderCellStyle());
		label.setAlignment(Align.center);
		contentTable.add(label).growX().fill();
	}

	protected void addIndexCell(Object[] values, int index) {
		// Row index 0 shows as 1; the index cell uses column index -1 in its style key.
		VisLabel label = new VisLabel(String.valueOf(index + 1),
				getCellLabelStyle(values, index, -1));
		label.setAlignment(Align.center);
		contentTable.add(label).fill();
	}

	public String getCellLabelStyleName(Object[] values, int rowIndex, int columnIndex) {
		return (rowIndex % 2 == 0) ? "table_row_even" : "table_row_odd";
	}

	public Label.LabelStyle getCellLabelStyle(Object[] values, int rowIndex, int columnIndex) {
		String rowStyleName = (rowIndex % 2 == 0) ? "even" : "odd";
		String key = rowStyleName + "_" + columnIndex;
		// The key holds only parity and column, so createCellLabelStyle runs once per key. Its
		// result is reused for every later row with the same key, whatever that row's values are.
		Label.LabelStyle style = cachedCellStyle.get(key);
		if (style != null) {
			return style;
		}
		//create style
		style = createCellLabelStyle(values, rowIndex, columnIndex);
		cachedCellStyle.put(key, style);
		return style;
	}

	public Label.LabelStyle createCellLabelStyle(Object[] values, int rowIndex, int columnIndex) {
		return VisUI.getSkin().get(getCellLabelStyleName(values, rowIndex, columnIndex), Label.LabelStyle.class);
	}

	protected Cell addDataCell(Object[] values, int rowIndex, int columnIndex) {
		Object cellValue = values[columnIndex];
		Column column = columns[columnIndex];

		if (column.type == TYPE_LONG_HIDDEN) {
			//do not display
			return null;
		}

		String text = formatColumnValue(cellValue, column);

		// Numeric and money columns align right, ASCII and string columns center, and dates,
		// wrapped strings and any other type align left.
		int align;
		switch (column.type) {
			case TYPE_BYTE:
			case TYPE_SHORT:
			case TYPE_INT:
			case TYPE_LONG:
			case TYPE_LONG_MONEY:
				align = Align.right;
				break;
			case TYPE_ASCII:
				align = Align.center;
				break;
			case TYPE_STRING:
				align = Align.center;
				break;
			default:
				align = Align.left;
		}

		return addDataCell(values, rowIndex, columnIndex, column, text, align);
	}

	protected Cell addDataCell(Object[] values, int rowIndex, int columnIndex, Column column, String text,
	                           int align) {
		VisLabel label = new VisLabel(text, getCellLabelStyle(values, rowIndex, columnIndex));
		label.setAlignment(align);
		Cell cell = contentTable.add(label);
		formatCell(cell, columnIndex, column);
		return cell;
	}

	public void formatCell(Cell cell, int columnIndex, Column column) {
		// Wrapped-string labels get a smaller font and a 240-pixel minimum width, so long text
		// breaks onto several lines instead of widening the column.
		if (column.type == TYPE_STRING_WRAP) {
			Actor actor = cell.getActor();
			if (actor instanceof VisLabel) {
				VisLabel label = (VisLabel) actor;
				label.setFontScale(0.9f);
				label.setWrap(true);
				cell.minWidth(240);
			}
		}
		cell.growX().fill();
	}

	public String getHeaderCellStyle() {
		return "table_row_hdr";
	}
}
