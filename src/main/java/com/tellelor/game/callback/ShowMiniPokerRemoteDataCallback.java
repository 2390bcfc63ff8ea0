/*
 * Opens a dialog with a server-loaded data list for one mini poker command, titled from
 * SLOT.<command> and backed by MINI_POKER.<command>. The panel subclass adds the currency byte to
 * each request and draws the CARDS column as card images taken from the owning MiniPokerDialog's
 * cardSymbols, leaving every other column to the default cell. loadData is called once, while the
 * dialog builds its UI.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.MiniPokerDialog;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;

public class ShowMiniPokerRemoteDataCallback implements Callback {

	private final MiniPokerDialog dialog;
	private final String command;

	public ShowMiniPokerRemoteDataCallback(MiniPokerDialog dialog, String command) {
		this.dialog = dialog;
		this.command = command;
	}

	@Override
	public void call() throws Exception {
		AppDialog panelDialog = new AppDialog(App.getString("SLOT." + command), true) {
			@Override
			protected void createUI(Table table) {
				try {
					RemoteDataPanel panel = new RemoteDataListPanel(new VisTable(), "MINI_POKER." + ShowMiniPokerRemoteDataCallback.this.command) {
						@Override
						protected void fillRequestParameter(OutboundMessage message) throws Exception {
							// The currency byte is written before any parameters the base panel
							// adds.
							message.writeByte((byte) App.CURRENCY_STAR);
							super.fillRequestParameter(message);
						}

						@Override
						protected Cell addDataCell(Object[] rowValues, int rowIndex, int colIndex, RemoteDataPanel.Column column, String value, int align) {
							// A CARDS value is a hex string; it is turned into bytes, mapped to
							// card ids and drawn as one 40 by 48 image per card on the row style's
							// background.
							if (column.code.equals("CARDS")) {
								Label.LabelStyle lls = getCellLabelStyle(rowValues, rowIndex, colIndex);
								Table cardsTable = new VisTable();
								cardsTable.defaults().space(4);
								cardsTable.background(lls.background);
								for (byte id : CardUtil.svrIdsToIds(StringUtil.hexStringToByteArray(value))) {
									cardsTable.add(new VisImage(ShowMiniPokerRemoteDataCallback.this.dialog.cardSymbols[id])).size(40, 48);
								}
								Cell cell = contentTable.add(cardsTable);
								formatCell(cell, colIndex, column);
								return cell;
							}
							return super.addDataCell(rowValues, rowIndex, colIndex, column, value, align);
						}
					};
					panel.loadData();
					// If building or loading the panel throws, the error is shown and the dialog
					// opens without the panel.
					table.add(panel).width(880).height(520);
				} catch (Exception e) {
					App.handleException(e);
				}
			}
		};
		App.showDialog(panelDialog);
	}
}
