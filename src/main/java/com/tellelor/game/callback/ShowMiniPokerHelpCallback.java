/*
 * Fetches the mini poker help text and payout table from the server and shows both in one
 * scrollable dialog. call() sends GET_HELP_CONTENT and sends GET_PAYOUT only after that reply
 * arrives, so both results reach showHelpDialog together. The dialog builds a five-column table of
 * hand description, sample card images and the payouts for the 100, 1K and 10K columns, with rows
 * alternating between two label styles; the help text follows in a wrapped row spanning all five
 * columns.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;

public class ShowMiniPokerHelpCallback implements Callback {

	/**
	 * Card images indexed by the ids that CardUtil.svrIdsToIds returns, so every sample card id
	 * must fall within this array.
	 */
	private Drawable[] cardSymbols;

	public ShowMiniPokerHelpCallback(Drawable[] cardSymbols) {
		this.cardSymbols = cardSymbols;
	}

	@Override
	public void call() throws Exception {
		App.send(new OutboundMessage("MINI_POKER.GET_HELP_CONTENT"), new ResponseProcessor() {
			@Override
			public void process(InboundMessage message) throws Exception {
				final String helpContent = message.readString();
				App.send(new OutboundMessage("MINI_POKER.GET_PAYOUT"), new ResponseProcessor() {
					@Override
					public void process(InboundMessage message) throws Exception {
						// Each payout entry is a string, a byte array of sample cards and an int
						// rate in hundredths, so 250 becomes 2.5.
						byte size = message.readByte();
						ArrayList<Payout> payouts = new ArrayList<Payout>();
						for (byte i = 0; i < size; i++) {
							Payout p = new Payout();
							p.bandDescription = message.readString();
							p.sampleCards = message.readBytes();
							p.rate = (message.readInt() / 100f);
							payouts.add(p);
						}
						showHelpDialog(payouts, helpContent);
					}
				}, true, true);
			}
		}, true, true);
	}

	public void showHelpDialog(final ArrayList<Payout> payouts, final String helpContent) {
		AppDialog dialog = new AppDialog(App.getString("INSTRUCTION").toUpperCase(), true) {
			VisTable contentTable = new VisTable();

			@Override
			protected void createUI(Table table) {

				getButtonsTable().pad(0);
				getContentTable().pad(24f).defaults().space(12f);

				// A new table is made here before the rows are added; the header and data helpers
				// below always add to whatever this field holds.
				contentTable = new VisTable();
				addHeaderCell(ShowMiniPokerHelpCallback.this.getString("GROUP_CARDS"));
				addHeaderCell(ShowMiniPokerHelpCallback.this.getString("RESULT"));
				addHeaderCell("100");
				addHeaderCell("1K");
				addHeaderCell("10K");
				contentTable.row();

				for (int i = 0; i < payouts.size(); i++) {
					Payout p = payouts.get(i);
					float rate = p.rate;
					addDataCell(i, p.bandDescription, Align.left);

					// The cards cell takes the background of the row's label style so it matches
					// the text cells beside it.
					Label.LabelStyle lls = VisUI.getSkin().get(getCellLabelStyle(i), Label.LabelStyle.class);

					Table cardsTable = new VisTable();
					cardsTable.defaults().space(4);
					for (byte id : CardUtil.svrIdsToIds(p.sampleCards)) {
						cardsTable.add(new VisImage(ShowMiniPokerHelpCallback.this.cardSymbols[id])).size(40, 48);
					}
					cardsTable.background(lls.background);
					contentTable.add(cardsTable).growX().fill();

					// A rate of 0 fills all three amount columns with the fixed text in its own
					// color; the style is copied first so the shared skin style is not changed.
					if (rate == 0) {
						for (int j = 0; j < 3; j++) {
							VisLabel cell = addDataCell(i, "Nổ hũ", Align.center);
							Label.LabelStyle style = new Label.LabelStyle(cell.getStyle());
							style.fontColor = new Color(0xcac000ff);
							cell.setStyle(style);
						}
					} else {
						// Each amount is the rate times the column's value, truncated to a long:
						// rate 2.5 gives 250, 2500 and 25000 before formatting.
						addDataCell(i, StringUtil.formatMoney((long) (p.rate * 100)), Align.center);
						addDataCell(i, StringUtil.formatMoney((long) (p.rate * 1000)), Align.center);
						addDataCell(i, StringUtil.formatMoney((long) (p.rate * 10000)), Align.center);
					}
					contentTable.row();
				}

				contentTable.setWidth(800);
				VisLabel label = new VisLabel();
				label.setWrap(true);
				label.setText(helpContent);
				contentTable.row();
				contentTable.add(label).pad(8).colspan(5).fill();

				table.add(new ScrollPane(contentTable)).width(1100).height(520).padTop(40).padBottom(40);
			}

			protected void addHeaderCell(String text) {
				VisLabel cell = new VisLabel(text.toUpperCase(), "table_row_hdr");
				cell.setAlignment(Align.center);
				contentTable.add(cell).growX().fill();
			}

			protected VisLabel addDataCell(int rowIndex, String text, int align) {
				VisLabel cell = new VisLabel(text, getCellLabelStyle(rowIndex));
				cell.setAlignment(align);
				contentTable.add(cell).growX().fill();
				return cell;
			}

			public String getCellLabelStyle(int rowIndex) {
				// Row 0 uses the even style, row 1 the odd one, and so on by the 0-based row
				// index.
				return (rowIndex % 2 == 0) ? "table_row_even" : "table_row_odd";
			}
		};
		App.showDialog(dialog);
	}

	/**
	 * Keys are looked up under the MINI_POKER prefix, so GROUP_CARDS becomes
	 * MINI_POKER.GROUP_CARDS.
	 */
	private String getString(String key) {
		return App.getString("MINI_POKER." + key);
	}

	static class Payout {
		public float rate;
		public byte[] sampleCards;
		public String bandDescription;
	}
}
