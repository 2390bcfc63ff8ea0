/*
 * Opens a dialog that lists server rows for one high-low command, such as a ranking. The command
 * string picks both the dialog's title key and the request name, and the dialog's bet type goes
 * into every request. An anonymous list panel changes how request parameters are written and how
 * the index, win-amount and type-8 cells are drawn. It loads its data before it is added to the
 * dialog.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

public class ShowHighLowRemoteDataCallback implements Callback {
	private final HighLowBetDialog dialog;
	private final String command;

	public ShowHighLowRemoteDataCallback(HighLowBetDialog dialog, String command) {
		this.dialog = dialog;
		this.command = command;
	}

	@Override
	public void call() throws Exception {
		// The title key joins the command and the bet type. For example, command "LIST_RANK" with
		// type 1 gives "HIGH_LOW_GAME.LIST_RANK.1", and the request sent is "HL_BET.LIST_RANK".
		App.showDialog(new AppDialog(App.getString("HIGH_LOW_GAME." + command
				+ "." + dialog.getType()), true) {

			@Override
			protected void createUI(Table tab) {
				RemoteDataPanel panel = new RemoteDataListPanel(new VisTable(),
						"HL_BET." + ShowHighLowRemoteDataCallback.this.command) {

					@Override
					protected void fillRequestParameter(OutboundMessage msg)
							throws Exception {
						// The type and currency bytes are written before the base class's
						// parameters, so they lead the request.
						msg.writeByte(ShowHighLowRemoteDataCallback.this.dialog.getType());
						msg.writeByte((byte) App.CURRENCY_STAR);
						super.fillRequestParameter(msg);
					}

					@Override
					public Label.LabelStyle createCellLabelStyle(Object[] row, int rowIndex,
							int columnIndex) {
						Label.LabelStyle style = super.createCellLabelStyle(row, rowIndex,
								columnIndex);
						// A negative index, such as the -1 that addIndexCell asks for, has no
						// entry in columns and is skipped.
						if (columnIndex >= 0) {
							if (columns[columnIndex].code.equals("WIN_AMOUNT")) {
								// The style is copied before its font color changes, so the base
								// style object stays unchanged for other cells.
								style = new Label.LabelStyle(style);
								style.fontColor = new Color(0xFFDA4EFF);
							}
						}
						return style;
					}

					@Override
					protected void addIndexCell(Object[] row, int rowIndex) {
						Label.LabelStyle style = getCellLabelStyle(row, rowIndex, -1);
						// the first three ranks are shown as images
						if (rowIndex < 3) {
							Table t = new VisTable();
							t.background(style.background);
							t.add(new VisImage("rank_" + (rowIndex + 1)));
							contentTable.add(t).fill();
						} else {
							String text = String.valueOf(rowIndex + 1);
							VisLabel lab = new VisLabel(text, style);
							lab.setAlignment(Align.center);
							contentTable.add(lab).fill();
						}
					}

					@Override
					protected Cell addDataCell(Object[] row, int rowIndex, int columnIndex,
							Column col, String text, int align) {
						// Columns of type 8 get a right-aligned label, 120 wide, in the same color
						// as WIN_AMOUNT text, on the row's cell background. A star icon sized to
						// the label's height is added only for LIST_RANK, and formatCell still
						// sets the cell's layout.
						if (col.type == 8) {
							Label.LabelStyle style = getCellLabelStyle(row, rowIndex, columnIndex);
							VisLabel lb = new VisLabel(text, "b-medium");
							lb.setColor(new Color(0xFFDA4EFF));
							lb.setAlignment(Align.right);

							Table t = new VisTable();
							t.pad(4).defaults().space(4);
							t.background(style.background);
							t.add(lb).width(120);
							if (ShowHighLowRemoteDataCallback.this.command.equals("LIST_RANK")) {
								Cell c = t.add(new VisImage("ic_star"));
								c.size(lb.getPrefHeight()).padLeft(20);
							}
							Cell c = contentTable.add(t);
							formatCell(c, columnIndex, col);
							return c;
						}
						return super.addDataCell(row, rowIndex, columnIndex, col, text, align);
					}
				};
				// A failed load goes to App.handleException, so the dialog is still built with an
				// 880 by 520 panel.
				try {
					panel.loadData();
				} catch (Exception e) {
					App.handleException(e);
				}
				tab.add(panel).size(880, 520);
			}

		});
	}
}
