/*
 * Loads one finished high-low session from the server and lays it out in a three-column panel.
 * DetailPanel.fillData sends the bet type, currency and session code, reads a fixed sequence of
 * fields into a HighLowHistRecord, then fills the labels and dice images. From inside that reply
 * handler it reloads two BetDetailPanel lists, so the lists load only after the session reply is
 * handled. Both lists reuse DetailPanel's type, currency and code and add a decision byte: 1 for
 * highDetailsPanel and 0 for lowDetailsPanel.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.Date;

/**
 * Shows one session in a dialog: the code and date, the dice, the totals for each side, and the
 * bet lists for high and low (even and odd in even-odd).
 */
public class ShowHighLowSessionDetailCallback implements Callback {
	private HighLowBetDialog dialog;
	private String transCode;

	public ShowHighLowSessionDetailCallback(HighLowBetDialog dialog,
			String transCode) {
		this.dialog = dialog;
		this.transCode = transCode;
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new AppDialog(App.getString("HIGH_LOW_GAME."
				+ "LIST_SESSION_DETAIL"), true) {

			@Override
			protected void createUI(Table tab) {
				DetailPanel panel = new DetailPanel(ShowHighLowSessionDetailCallback.this.dialog.getType(),
						App.CURRENCY_STAR, ShowHighLowSessionDetailCallback.this.transCode);
				try {
					panel.fillData();
				} catch (Exception e) {
					App.handleException(e);
				}
				// Negative pads of 30 let the panel overlap the space the dialog leaves above and
				// below it.
				tab.add(panel).size(880, 520).padTop(-30).padBottom(-30);
			}
		});
	}

	/**
	 * The three columns are the left avatar, the dice group and the right avatar. The header, the
	 * lists and the totals below follow the same columns.
	 */
	static class DetailPanel extends VisTable {
		/**
		 * The two lists are created in field initializers, before the constructor assigns these
		 * fields. They read type, currency and transCode only later, when a request is built.
		 */
		private byte type;
		private int currency;
		private String transCode;

		private VisLabel transCodeLabel = new VisLabel("", "b-medium");
		private VisLabel startTimeLabel = new VisLabel("", "b-medium");
		private VisLabel diceResultLabel = new VisLabel("", "b-xx-large");

		private VisLabel totalHighBetLabel = new VisLabel("", "b-tiny");
		private VisLabel totalHighRefundLabel = new VisLabel("", "b-tiny");
		private VisLabel totalLowBetLabel = new VisLabel("", "b-tiny");
		private VisLabel totalLowRefundLabel = new VisLabel("", "b-tiny");

		private VisImage dice1Image = new VisImage("dice1");
		private VisImage dice2Image = new VisImage("dice2");
		private VisImage dice3Image = new VisImage("dice3");

		private RemoteDataPanel highDetailsPanel = new BetDetailPanel(
				(byte) 1);
		private RemoteDataPanel lowDetailsPanel = new BetDetailPanel(
				(byte) 0);

		/**
		 * Stays null until the session reply arrives.
		 */
		private HighLowHistRecord record;

		public DetailPanel(byte type, int currency, String transCode) {
			this.currency = currency;
			this.transCode = transCode;
			this.type = type;

			totalHighBetLabel.setAlignment(Align.center);
			totalHighRefundLabel.setAlignment(Align.center);
			totalLowBetLabel.setAlignment(Align.center);
			totalLowRefundLabel.setAlignment(Align.center);

			totalHighBetLabel.getColor().set(0xC35F01FF);
			totalHighRefundLabel.getColor().set(0xC35F01FF);
			totalLowBetLabel.getColor().set(0xC35F01FF);
			totalLowRefundLabel.getColor().set(0xC35F01FF);
			diceResultLabel.getColor().set(0xFED700FF);

			// Centered origins make the third die's -15 degree tilt turn about its middle.
			// Centered positions place the dice 64 apart, at -64, 0 and 64.
			dice1Image.setOrigin(Align.center);
			dice2Image.setOrigin(Align.center);
			dice3Image.setOrigin(Align.center);
			dice3Image.setRotation(-15f);

			dice1Image.setPosition(-64, 0, Align.center);
			dice2Image.setPosition(0, 0, Align.center);
			dice3Image.setPosition(64, 0, Align.center);
			diceResultLabel.setSize(48, 48);
			diceResultLabel.setAlignment(Align.center);

			VisTable header = new VisTable();
			header.add(transCodeLabel).padLeft(0);
			header.add(startTimeLabel).padLeft(20);
			// The header spans all three columns, so the code and date sit above the avatars and
			// the dice.
			add(header).colspan(3).left();
			row();

			// The high or even side (0) on the left, the low or odd side (1) on the right.
			Drawable avatar = App.getDrawable(HighLowBetDialog.sidePrefix(type, 0) + "_avatar_l");
			// Each avatar is drawn at 60% of its drawable's minimum size; for example, a 200 by
			// 150 drawable becomes 120 by 90.
			add(new VisImage(avatar)).pad(10)
					.size(avatar.getMinWidth() * .6f, avatar.getMinHeight() * .6f);

			// A Group does not lay out its children, so the dice and the total label keep the
			// coordinates set above, relative to the group's origin.
			Group dices = new Group();
			dices.addActor(dice1Image);
			dices.addActor(dice2Image);
			dices.addActor(dice3Image);
			dices.addActor(diceResultLabel);
			add(dices).padLeft(6).padRight(6);

			avatar = App.getDrawable(HighLowBetDialog.sidePrefix(type, 1) + "_avatar_l");
			add(new VisImage(avatar)).pad(10)
					.size(avatar.getMinWidth() * .6f, avatar.getMinHeight() * .6f);
			row();
			add(highDetailsPanel).minWidth(400).grow();
			// Empty middle cells keep the lists and totals under the avatars rather than under the
			// dice.
			add();
			add(lowDetailsPanel).minWidth(400).grow();
			row();
			VisTable totalsTable = new VisTable();
			totalsTable.background(((NinePatchDrawable) App.getDrawable("rect"))
					.tint(new Color(0x0B0600FF)));
			// The left totals read label, refund, bet, and the right totals mirror this as bet,
			// refund, label.
			totalsTable.add(new VisLabel(getString("TOTAL"), "b-tiny")).width(240)
					.padLeft(16).padTop(8).padBottom(8).fill();
			totalsTable.add(totalHighRefundLabel).grow();
			totalsTable.add(totalHighBetLabel).grow();
			add(totalsTable).growX();

			add();

			totalsTable = new VisTable();
			totalsTable.background(((NinePatchDrawable) App.getDrawable("rect"))
					.tint(new Color(0x0B0600FF)));
			totalsTable.add(totalLowBetLabel).grow();
			totalsTable.add(totalLowRefundLabel).grow();

			VisLabel totalLabel = new VisLabel(getString("TOTAL"), "b-tiny");
			totalLabel.setAlignment(Align.right);
			totalsTable.add(totalLabel).width(240).padRight(16).padTop(8).padBottom(8)
					.fill();
			add(totalsTable).growX();
		}

		public void fillData() throws Exception {
			OutboundMessage msg = new OutboundMessage(
					"HL_BET.GET_SESSION_DATA");
			msg.writeByte(type);
			msg.writeByte((byte) currency);
			// Type, currency and code go in this order. BetDetailPanel writes the same three
			// before its decision byte.
			msg.writeAscii(transCode);
			App.send(msg, new ResponseProcessor() {
				@Override
				public void process(InboundMessage msg) throws Exception {
					record = new HighLowHistRecord();
					record.currency = currency;
					record.transCode = transCode;
					// Fields are read in the order the reply carries them: the time, three dice
					// bytes, then for high and then for low a bet long, a refund long, a
					// player-count int and a detail-count int. Any change shifts every later read.
					record.time = msg.readLong();
					record.diceValues = new byte[3];
					record.diceValues[0] = msg.readByte();
					record.diceValues[1] = msg.readByte();
					record.diceValues[2] = msg.readByte();
					record.highBetAmount = msg.readLong();
					record.highRefundAmount = msg.readLong();
					record.highPlayerCount = msg.readInt();
					record.highBetDetailCount = msg.readInt();
					record.lowBetAmount = msg.readLong();
					record.lowRefundAmount = msg.readLong();
					record.lowPlayerCount = msg.readInt();
					record.lowBetDetailCount = msg.readInt();

					transCodeLabel.setText(getString("TRANS_CODE") + ": #"
							+ record.transCode);
					// record.time is epoch milliseconds, shown as a date only in dd/MM/yyyy form.
					startTimeLabel.setText(getString("START_TIME")
							+ ": "
							+ App.instance.formatDate(
									new Date(record.time), "dd/MM/yyyy"));

					totalHighBetLabel
							.setText(StringUtil.formatMoney(record.highBetAmount));
					totalHighRefundLabel
							.setText(StringUtil.formatMoney(record.highRefundAmount));
					totalLowBetLabel
							.setText(StringUtil.formatMoney(record.lowBetAmount));
					totalLowRefundLabel
							.setText(StringUtil.formatMoney(record.lowRefundAmount));

					// Each die value picks its image by name; for example, 4 gives the drawable
					// "dice4".
					dice1Image.setDrawable(App.getDrawable("dice"
							+ record.diceValues[0]));
					dice2Image.setDrawable(App.getDrawable("dice"
							+ record.diceValues[1]));
					dice3Image.setDrawable(App.getDrawable("dice"
							+ record.diceValues[2]));
					int total = record.diceValues[0] + record.diceValues[1]
							+ record.diceValues[2];
					diceResultLabel.setText(String.valueOf(total));
					// A high (above 10) or even total puts the number at -136, on the high or even
					// side. For example, in high-low 4+5+3=12 goes left, while 2+3+1=6 goes to
					// +136; in even-odd 13 goes to +136.
					diceResultLabel.setPosition(HighLowBetDialog.winningSide(type, total) == 0 ? -136 : 136, 0,
							Align.center);

					highDetailsPanel.reset();
					lowDetailsPanel.reset();

					// The low list's load is passed as the high list's loadData callback, so it
					// starts only when that callback runs.
					highDetailsPanel.loadData(new Callback() {

						@Override
						public void call() throws Exception {
							lowDetailsPanel.loadData();
						}
					});
				}
			}, true, true);
		}

		public String getString(String key) {
			return App.getString("HIGH_LOW_DETAIL." + key);
		}

		/**
		 * Lists one side's bets for this session through the HL_BET.LIST_SESSION_DETAIL request,
		 * with formatting for each column.
		 */
		class BetDetailPanel extends RemoteDataListPanel {
			private byte decision;

			public BetDetailPanel(byte decision) {
				super(new VisTable(), "HL_BET.LIST_SESSION_DETAIL");
				this.decision = decision;
			}

			@Override
			protected void fillRequestParameter(OutboundMessage msg)
					throws Exception {
				msg.writeByte(DetailPanel.this.type);
				msg.writeByte((byte) DetailPanel.this.currency);
				msg.writeAscii(DetailPanel.this.transCode);
				// The decision byte comes after the three session fields and before the base
				// class's parameters.
				msg.writeByte(decision);
				super.fillRequestParameter(msg);
			}

			@Override
			protected Cell addDataCell(Object[] row, int rowIndex,
					int columnIndex, Column col, String text, int align) {
				// The TG column holds a Long of epoch milliseconds, shown as HH:mm:ss. Every
				// column other than TG and Tên must hold a Long, which is formatted as money.
				if (col.name.equalsIgnoreCase("TG")) {
					text = App.instance.formatDate(
							new Date((Long) row[columnIndex]), "HH:mm:ss");
				} else if (col.name.equalsIgnoreCase("Tên")) {
				} else {
					text = StringUtil.formatMoney((Long) row[columnIndex]);
				}
				// long player names are shortened
				if (col.name.equalsIgnoreCase("Tên")) {
					text = row[columnIndex].toString();
					// Names longer than 12 characters keep their first 9 plus "...", so a
					// 15-character name shows as 12 characters.
					if (text.length() > 12) {
						text = text.substring(0, 9) + "...";
					}
				}
				return super.addDataCell(row, rowIndex, columnIndex, col, text, align);
			}

			@Override
			protected void addHeaderCell(String text) {
				VisLabel lab = new VisLabel(text, getHeaderCellStyle());
				lab.setAlignment(Align.center);
				contentTable.add(lab).fill();
			}

			@Override
			public void formatCell(Cell cell, int columnIndex, Column col) {
				// PLAYER and CREATED get fixed widths of 144 and 89.6, the other columns share the
				// remaining width, and every cell fills its space.
				switch (col.code) {
					case "PLAYER":
						cell.width(144);
						break;
					case "CREATED":
						cell.width(89.6f);
						break;
					default:
						cell.growX();
						break;
				}
				cell.fill();
			}
		}

	}

	/**
	 * Holds the values read from one session reply: amounts are longs, counts are ints, and
	 * diceValues has three entries once it is filled.
	 */
	static class HighLowHistRecord {
		public byte type;
		public int currency;
		public String transCode;
		public byte[] diceValues;
		public long time;
		public long highBetAmount;
		public long highRefundAmount;
		public int highPlayerCount;
		public int highBetDetailCount;
		public long lowBetAmount;
		public long lowRefundAmount;
		public int lowPlayerCount;
		public int lowBetDetailCount;
	}
}
