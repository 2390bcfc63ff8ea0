/*
 * Requests recent high-low round results from the server and shows them in a dialog with two
 * panels. call() sends the game type, the currency and a count byte, parses the reply into
 * StatsRecord objects and only then opens StatsDialog with them. The dialog places prev and next
 * arrows on either side of one shared cell, mainCell. showChartPanel and showStatsPanel each build
 * a fresh table, swap it into that cell and dim the arrow for the panel now shown. The chart panel
 * plots totals and single dice of the latest rounds; the stats panel lays results out on two
 * CaroBoard grids with a count per side.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.LineChart;
import com.tellelor.game.ui.LineChart.Line;
import com.tellelor.game.ui.LineChart.Point;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class ShowHighLowStatsCallback implements Callback {
	/** Each game's side names, by type, then side (HighLowBetDialog.winningSide: 0 high or even, 1 low or odd). */
	private static final String[][] SIDE_NAMES = {{"Tài", "Xỉu"}, {"Chẵn", "Lẻ"}};

	/**
	 * Game type, used as the first index into SIDE_NAMES and passed to the HighLowBetDialog
	 * helpers, so it must be 0 or 1.
	 */
	private byte type;

	public ShowHighLowStatsCallback(byte type) {
		this.type = type;
	}

	@Override
	public void call() throws Exception {
		// The request body is three bytes in this order: game type, currency, then 120.
		OutboundMessage message = new OutboundMessage("HL_BET.LIST_STATS");
		message.writeByte(type);
		message.writeByte((byte) App.CURRENCY_STAR);
		message.writeByte((byte) 120);
		App.send(message, new ResponseProcessor() {
			@Override
			public void process(InboundMessage message) throws Exception {
				// Reply layout is a byte count, then for each record a long id, an ASCII code, the
				// total as a byte and the three dice as bytes; fields must be read in exactly this
				// order or every later record shifts.
				byte recordCount = message.readByte();
				StatsRecord[] records = new StatsRecord[recordCount];
				for (byte i = 0; i < recordCount; i++) {
					StatsRecord record = new StatsRecord();
					record.transId = message.readLong();
					record.transCode = message.readAscii();
					record.diceTotalValue = message.readByte();
					record.diceValues[0] = message.readByte();
					record.diceValues[1] = message.readByte();
					record.diceValues[2] = message.readByte();
					records[i] = record;
				}

				// The dialog is built only after the whole reply has been parsed, so it always
				// gets the full array, which may be empty.
				App.showDialog(new StatsDialog(records));
			}
		}, true, true);
	}

	class StatsDialog extends AppDialog {

		/**
		 * Cell between the arrows whose actor each panel replaces; it is set in createUI, so both
		 * show methods depend on createUI having run first.
		 */
		private Cell mainCell;
		private VisImage prev;
		private VisImage next;

		private StatsRecord[] records;

		public StatsDialog(StatsRecord[] records) {
			super(App.getString("HIGH_LOW_STATS"), true);
			prev = new VisImage("btn_prev");
			next = new VisImage("btn_next");
			this.records = records;
		}

		@Override
		protected void createUI(Table contentTable) {
			getButtonsTable().pad(0);

			contentTable.pad(0);
			contentTable.add(prev).padLeft(8);
			contentTable.padBottom(60);
			App.addClickCallback(prev, new Callback() {
				@Override
				public void call() {
					showChartPanel();
				}
			});
			// mainCell sits in the same row as the two arrows and grows to fill the space between
			// them.
			mainCell = contentTable.add().pad(8, 0, 8, 0).grow();
			contentTable.add(next).padRight(8);
			App.addClickCallback(next, new Callback() {
				@Override
				public void call() {
					showStatsPanel();
				}
			});

			// The chart panel is the first one shown, and this call also sets the initial arrow
			// states.
			showChartPanel();
		}

		protected void showChartPanel() {
			final LineChart chart = new LineChart() {

				// Puts min, max and midpoint labels 32 units left of the chart's origin, at the
				// bottom, top and middle; with an applied range of 3 to 18 they read 3, 18 and
				// 10.5.
				@Override
				protected void sizeChanged() {
					super.sizeChanged();
					float height = getHeight();
					VisLabel label = new VisLabel(StringUtil.format(appliedMin, "#"), "tiny");
					label.setAlignment(Align.center);
					label.setPosition(-32, 0, Align.center);
					addActor(label);

					label = new VisLabel(StringUtil.format(appliedMax, "#"), "tiny");
					label.setAlignment(Align.center);
					label.setPosition(-32, height, Align.center);
					addActor(label);

					label = new VisLabel(StringUtil.format((appliedMax + appliedMin) / 2, "#.#"), "tiny");
					label.setAlignment(Align.center);
					label.setPosition(-32, height / 2, Align.center);
					addActor(label);
				}
			};
			final LineChart diceChart = new LineChart() {
				@Override
				protected void sizeChanged() {
					super.sizeChanged();
					float height = getHeight();
					// One label per whole value from appliedMin to appliedMax, placed at that
					// value's fraction of the height; with a range of 1 to 6, value 4 sits at 3/5
					// of the height.
					for (float i = appliedMin; i <= appliedMax; i++) {
						VisLabel label = new VisLabel(StringUtil.format(i, "#"), "tiny");
						label.setAlignment(Align.center);
						label.setPosition(-32, height * ((i - appliedMin) / (appliedMax - appliedMin)), Align.center);
						addActor(label);
					}
				}
			};

			// Only the last 22 rounds are charted; 22 or fewer records are used as they are.
			StatsRecord[] nowRecords = records;
			if (records.length > 22) {
				nowRecords = Arrays.copyOfRange(records, records.length - 22, records.length);
			}
			float[] vals = new float[nowRecords.length];
			for (byte i = 0; i < vals.length; i++) {
				vals[i] = nowRecords[i].diceTotalValue;
			}
			Line line = new Line(vals, new Color(0x00ff00ff), App.getDrawable("circle26"), 26);
			for (Point point : line.points) {
				// A high (Tài) or even (Chẵn) total gets a dark marker; a low (Xỉu) or odd (Lẻ)
				// one gets a dark label instead.
				if (HighLowBetDialog.winningSide(type, (int) point.value) == 0) {
					point.shape.getColor().set(Color.BLACK);
				} else {
					point.label.getColor().set(Color.BLACK);
				}
			}
			// The total line spans 3 to 18, the possible sums of three dice, with a value step of
			// 2.5.
			chart.setValueRange(3, 18);
			chart.setValueStep(2.5f);
			chart.addLine(line);

			// Builds one line per die index, each with its own color used both for the line and
			// for a tinted copy of the circle marker.
			for (byte i = 0; i < 3; i++) {
				vals = new float[nowRecords.length];
				for (byte j = 0; j < vals.length; j++) {
					vals[j] = nowRecords[j].diceValues[i];
				}
				int lineColor;
				if (i == 0)
					lineColor = 0xffff00ff;
				else if (i == 1)
					lineColor = 0xff00ffff;
				else
					lineColor = 0x00ffffff;
				TextureRegionDrawable circleDrawable = (TextureRegionDrawable) App.getDrawable("circle26");
				Drawable drawable = circleDrawable.tint(new Color(lineColor));
				line = new Line(vals, new Color(lineColor), drawable, 26);
				diceChart.setDisplayLabel(false);
				// The dice chart shows no point labels and spans 1 to 6, the faces of one die.
				diceChart.setValueRange(1, 6);
				diceChart.setValueStep(1);
				diceChart.addLine(line);
			}

			Table content = new VisTable();
			content.background(((NinePatchDrawable) App.getDrawable("box")).tint(new Color(0x2e1f35ff)));
			content.pad(16);

			// The last element is the most recent round; before the first round there is none.
			String text = "";
			if (nowRecords.length > 0) {
				StatsRecord statsRecord = nowRecords[nowRecords.length - 1];
				text = "Phiên gần nhất (#" + statsRecord.transCode + ")    ";
				text += "[#ffffffff]" + SIDE_NAMES[type][HighLowBetDialog.winningSide(type, statsRecord.diceTotalValue)] + " " + statsRecord.diceTotalValue + " (" + statsRecord.diceValues[0] + "-" + statsRecord.diceValues[1] + "-" + statsRecord.diceValues[2] + ")[]";
			}
			VisLabel label = new VisLabel(text, "m-medium");
			HorizontalGroup group = new HorizontalGroup();
			group.space(24);
			addCheckBox(group, "0", chart.getLines().get(0));
			addCheckBox(group, "1", diceChart.getLines().get(0));
			addCheckBox(group, "2", diceChart.getLines().get(1));
			addCheckBox(group, "3", diceChart.getLines().get(2));

			content.add(label).row();
			content.add(group).width(604.8f).padLeft(38.4f).padTop(11.5f).row();
			content.add(chart).width(604.8f).height(172.8f).padLeft(34.56f).padTop(7.84f).row();
			content.add(diceChart).width(604.8f).height(144).padLeft(34.56f).padTop(31.8f);
			mainCell.setActor(content);
			// On the chart panel prev is disabled and half transparent while next is enabled;
			// showStatsPanel does the reverse, so each arrow leads only to the other panel.
			prev.setTouchable(Touchable.disabled);
			prev.getColor().set(1, 1, 1, 0.5f);
			next.setTouchable(Touchable.enabled);
			next.getColor().set(Color.WHITE);
		}

		/**
		 * Ties a checkbox to one line: its label takes the line's color, it starts checked, and
		 * each click sets the line's visibility to the new checked state.
		 */
		private void addCheckBox(HorizontalGroup group, String code, Line line) {
			VisCheckBox checkBox = new VisCheckBox(App.getString("HIGH_LOW_STATS.CHECK." + code));
			App.addClickCallback(checkBox, new Callback() {
				@Override
				public void call() {
					line.setVisible(checkBox.isChecked());
				}
			});
			checkBox.getLabelCell().padLeft(16);
			checkBox.getLabel().getColor().set(line.getColor());
			checkBox.setChecked(true);
			group.addActor(checkBox);
		}

		private void showStatsPanel() {
			// board shows runs of the same side with the newest run at the right; sequenceBoard
			// shows every result in time order, filling down each column.
			CaroBoard board = new CaroBoard((byte) 20, (byte) 6);
			CaroBoard sequenceBoard = new CaroBoard((byte) 20, (byte) 6);

			StatsRecord[] nowRecords = records;

			// 120 records is the capacity of sequenceBoard (20 columns of 6 rows).
			if (records.length > 120) {
				nowRecords = Arrays.copyOfRange(records, records.length - 120, records.length);
			}

			Drawable[] symbolDrawables = new Drawable[] { App.getDrawable(HighLowBetDialog.sidePrefix(type, 0) + "_symbol_l"), App.getDrawable(HighLowBetDialog.sidePrefix(type, 1) + "_symbol_l") };
			int[] counter = new int[2];
			// list holds the runs newest first, because each new run is added at the front.
			LinkedList<ArrayList<Byte>> list = new LinkedList<>();
			// lastSide starts at -1 so the first record always opens a new column.
			byte side, lastSide = -1;
			ArrayList<Byte> current = null;
			// group consecutive results of the same type into columns of at most 6
			for (StatsRecord r : nowRecords) {
				side = HighLowBetDialog.winningSide(type, r.diceTotalValue);
				// A new column starts when the result flips between the two sides, or when a run
				// fills 6 rows. For example, 8 highs in a row become columns of 6 and 2.
				if (side != lastSide || current == null || current.size() >= 6) {
					current = new ArrayList<Byte>();
					list.addFirst(current);
				}
				current.add(r.diceTotalValue);
				lastSide = side;
			}

			// Runs are placed from the last column leftwards, item i of a run in row i, and runs
			// left over once col drops below 0 are not shown; for example runs [H,H] then [L] in
			// time order give list [L],[H,H], so [L] takes the last column and [H,H] the one
			// before it.
			byte row, col = (byte) (board.colCount - 1);
			for (ArrayList<Byte> run : list) {
				for (byte i = 0; i < run.size(); i++) {
					row = i;
					byte val = run.get(i);
					side = HighLowBetDialog.winningSide(type, val);
					VisImage visImage = new VisImage(symbolDrawables[side]);
					visImage.setSize(27.2f, 27.2f);
					VisLabel visLabel = new VisLabel(String.valueOf(val), "tiny");
					visLabel.setSize(27.2f, 27.2f);
					visLabel.setAlignment(Align.center);
					// Low or odd numbers are dark.
					if (side == 1) {
						visLabel.getColor().set(Color.BLACK);
					}
					board.addPiece(col, row, visImage);
					board.addPiece(col, row, visLabel);
				}
				col--;
				if (col < 0)
					break;
			}

			// Fills column by column in time order: record k goes to column k / rowCount, row k %
			// rowCount, so with rowCount 6, 8 records fill column 0 and rows 0 and 1 of column 1;
			// the outer check stops at the first column with no records.
			for (col = 0; col < sequenceBoard.colCount; col++) {
				int idx = col * sequenceBoard.rowCount;
				if (idx >= nowRecords.length)
					break;
				for (row = 0; row < sequenceBoard.rowCount; row++) {
					idx = col * sequenceBoard.rowCount + row;
					if (idx >= nowRecords.length)
						break;
					StatsRecord r = nowRecords[idx];
					side = HighLowBetDialog.winningSide(type, r.diceTotalValue);

					VisImage visImage = new VisImage(symbolDrawables[side]);
					visImage.setSize(27.2f, 27.2f);
					sequenceBoard.addPiece(col, row, visImage);
					// The two sides' counts cover only the cells placed on sequenceBoard.
					counter[side]++;
				}
			}

			Table content = new VisTable();
			content.background(((NinePatchDrawable) App.getDrawable("box")).tint(new Color(0x2e1f35ff)));
			content.pad(10.8f);

			content.add(board).width(604.8f).height(172.8f).row();

			Table table = new Table();
			table.defaults().space(19.2f);

			VisImage[] statsBags = new VisImage[] {
				new VisImage("black_box"),
				new VisImage("white_box")
			};
			// Each label shows the upper-case side name followed by that side's count from
			// counter.
			VisLabel[] statsLabels = new VisLabel[] {
				new VisLabel(SIDE_NAMES[type][0].toUpperCase() + ": " + counter[0], "b-medium"),
				new VisLabel(SIDE_NAMES[type][1].toUpperCase() + ": " + counter[1], "b-medium")
			};
			statsLabels[1].getColor().set(Color.BLACK);
			statsLabels[0].setAlignment(Align.center);
			statsLabels[1].setAlignment(Align.center);

			// The low or odd tally (black text on the white box) is shown first, then the high or
			// even tally.
			table.add(new Stack(statsBags[1], statsLabels[1])).size(102.4f, 41.6f);
			table.add(new Stack(statsBags[0], statsLabels[0])).size(102.4f, 41.6f);
			content.add(table).padTop(10.8f).padBottom(10.8f).row();

			content.add(sequenceBoard).width(604.8f).height(172.8f);

			mainCell.setActor(content);

			// The reverse of the chart panel's arrow states: next is dimmed and disabled, prev
			// enabled.
			next.setTouchable(Touchable.disabled);
			next.getColor().set(1, 1, 1, 0.5f);
			prev.setTouchable(Touchable.enabled);
			prev.getColor().set(Color.WHITE);
		}

	}

	/**
	 * One round as read from the reply; diceTotalValue decides the side and is the number shown,
	 * and diceValues holds the three dice in reply order.
	 */
	static class StatsRecord {

		public long transId;
		public String transCode;
		public byte diceTotalValue;
		public byte[] diceValues = new byte[3];

	}

}
