/*
 * Lets a verified player buy prepaid scratch cards through three requests of one message type,
 * told apart by a leading mode byte. The constructor asks for a catalogue (mode 3) and parses card
 * types, with the denominations and maximum quantity each offers, plus a shared per-denomination
 * price list; it then fills three chained select boxes and builds the form. Continue sends the
 * chosen type, denomination and quantity (mode 1). On success the panel swaps its single content
 * cell to an OTP form, whose Execute button runs call() to send the OTP (mode 2), then returns to
 * the main form and opens the card list. The select boxes, denomination list and contentCell are
 * shared by every step, and the form swaps rely on contentCell set in layoutUI.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.callback.ListScratchCardCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BuyScratchCardPanel extends VisTable implements Callback {

	/**
	 * The three boxes are chained: the chosen card type limits the denominations offered, and the
	 * chosen denomination limits the quantities.
	 */
	private VisSelectBox<SelectBoxItem> cardTypeInput = new VisSelectBox<SelectBoxItem>();
	private VisSelectBox<SelectBoxItem> denominationInput = new VisSelectBox<SelectBoxItem>();
	private VisSelectBox<SelectBoxItem> quantityInput = new VisSelectBox<SelectBoxItem>();
	/**
	 * layoutUI puts a new label created there into this field; updateExpectedAmount writes the
	 * cost text to whichever label the field holds.
	 */
	private VisLabel costLabel = new VisLabel("0", new Color(0xFDB668FF));
	private VisTable mainInputTable = new VisTable();
	private VisValidatableTextField otpField = new VisValidatableTextField();
	/**
	 * Its only rule, non-empty OTP, is registered in layoutUI; call checks it before sending.
	 */
	private FormValidator otpValidator = new FormValidator(null);
	/**
	 * The one cell of this panel whose actor is swapped between mainInputTable and the OTP form.
	 * It is set only by layoutUI, and only for a verified player.
	 */
	private Cell contentCell;
	/**
	 * Denomination catalogue in server order, driving both the denomination choices and the price
	 * table. It is null until the catalogue reply arrives.
	 */
	private List<Denomination> denominations;

	public BuyScratchCardPanel() throws Exception {
		OutboundMessage m = new OutboundMessage("BUY_SCRATCH_CARD");
		m.writeByte((byte) 3);

		App.send(m, new ResponseProcessor() {
			@Override
			public void process(InboundMessage m) throws Exception {
				List<CardType> cardTypes = new LinkedList<CardType>();

				// Counts arrive as signed bytes, so a value above 127 reads as negative and the
				// loop then runs zero times.
				byte count = m.readByte();
				for (int i = 0; i < count; i++) {
					CardType cardType = new CardType();
					cardType.code = m.readAscii();
					cardType.name = m.readString();
					byte denominationCount = m.readByte();
					for (int j = 0; j < denominationCount; j++) {
						// Java evaluates arguments left to right, so the first int is the
						// denomination value (key) and the second the maximum quantity for it, as
						// read back in denominationChanged.
						cardType.denominations.put(m.readInt(), m.readInt());
					}
					cardTypes.add(cardType);
				}

				denominations = new LinkedList<Denomination>();

				count = m.readByte();
				for (int i = 0; i < count; i++) {
					Denomination denomination = new Denomination();
					denomination.value = m.readInt();
					// exchangeRate is the price of one card of this value; it is shown in the
					// price column and multiplied by quantity for the cost.
					denomination.exchangeRate = m.readInt();
					denominations.add(denomination);
				}

				Array<SelectBoxItem> items = new Array<SelectBoxItem>();

				for (CardType t : cardTypes) {
					items.add(new SelectBoxItem(t.name, t));
				}
				cardTypeInput.setItems(items);
				// Called directly in this order because the denomination list depends on the
				// selected type and the quantity list on the selected denomination. The change
				// listeners are attached only afterwards.
				cardTypeChanged();
				denominationChanged();

				cardTypeInput.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						cardTypeChanged();
					}
				});

				denominationInput.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						denominationChanged();
					}
				});

				// Added after each box's own rebuild listener, so on a change the cost is
				// recomputed after that box's dependent list has been refilled.
				ChangeListener listener = new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						updateExpectedAmount();
					}
				};
				cardTypeInput.addListener(listener);
				denominationInput.addListener(listener);
				quantityInput.addListener(listener);

				layoutUI();
			}
		},

		true, true);
	}

	/**
	 * Walks the full denomination list in server order and keeps values that appear as keys in the
	 * selected type's map. A type offering 10000 and 50000 gets just those two items; with no type
	 * selected the list becomes empty.
	 */
	public void cardTypeChanged() {
		Array<SelectBoxItem> items = new Array<SelectBoxItem>();
		SelectBoxItem selectedType = cardTypeInput.getSelected();
		if (selectedType != null) {
			CardType cardType = (CardType) selectedType.getValue();
			if (cardType != null) {
				for (Denomination d : denominations) {
					if (cardType.denominations.containsKey(d.value)) {
						items.add(new SelectBoxItem(StringUtil.formatMoney(d.value), d));
					}
				}
			}
		}
		denominationInput.setItems(items);
	}

	/**
	 * Offers quantities 1 up to the allowed maximum for the selected type and denomination, capped
	 * at 5. A maximum of 8 gives 1 to 5, 3 gives 1 to 3, and 0 or a missing entry gives none.
	 * Items hold boxed Short values, which the later (short) casts unbox.
	 */
	public void denominationChanged() {
		Array<SelectBoxItem> items = new Array<SelectBoxItem>();
		SelectBoxItem selectedType = cardTypeInput.getSelected();
		SelectBoxItem selectedDenomination = denominationInput.getSelected();

		if (selectedType != null && selectedDenomination != null) {
			Denomination denomination = (Denomination) selectedDenomination.getValue();
			CardType cardType = (CardType) selectedType.getValue();
			if (cardType != null) {
				Integer maxQuantity = cardType.denominations.get(denomination.value);
				if (maxQuantity != null) {
					maxQuantity = maxQuantity > 5 ? 5 : maxQuantity; 
					for (short i = 1; i <= maxQuantity; i++) {
						items.add(new SelectBoxItem(String.valueOf(i), i));
					}
				}
			}
		}
		quantityInput.setItems(items);
	}

	public void layoutUI() {
		CPlayer p = App.getCPlayer();
		// An unverified player gets only a notice and a verify button; mainInputTable is not laid
		// out and contentCell stays unset.
		if (!p.isVerified()) {
			add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
			add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback())).width(448).height(64).padTop(16);
			return;
		}

		mainInputTable.defaults().space(24);

		otpValidator.notEmpty(otpField, App.getString("REQUIRED"));

		VisTable leftTable = new VisTable();
		leftTable.defaults().space(12);

		StringBuilder availableText = new StringBuilder();
		availableText.append(getString("AVAILABLE")).append(": [YELLOW]");
		// The balance is read once, when the form is built.
		availableText.append(StringUtil.formatMoney(p.getStarAvailableBalance()));
		availableText.append("[]");
		addLabel(mainInputTable, availableText.toString()).colspan(2).row();

		addInputControl(leftTable, "CARD_TYPE", cardTypeInput).row();
		addInputControl(leftTable, "DENOMINATION", denominationInput).row();
		addInputControl(leftTable, "QUANTITY", quantityInput).row();

		// Replaces the costLabel field so updateExpectedAmount writes into this visible label,
		// which is why it is called right after.
		costLabel = addLabel(leftTable, "").colspan(2).getActor();
		mainInputTable.add(leftTable).width(384);
		updateExpectedAmount();

		Table rightTable = new Table().top();
		rightTable.defaults().space(1);

		addHeaderCell(rightTable, "DENOMINATION");
		addHeaderCell(rightTable, "PRICE");
		rightTable.row();

		// rowIndex alternates the even and odd row styles through getCellLabelStyle.
		int rowIndex = 0;
		for (Denomination d : denominations) {
			addDataCell(rightTable, rowIndex, StringUtil.formatMoney(d.value));
			addDataCell(rightTable, rowIndex, StringUtil.formatMoney(d.exchangeRate));
			rightTable.row();
			rowIndex++;
		}

		// The price table sits in a scroll pane so a long denomination list can scroll inside the
		// bordered pane.
		Table pane = new VisTable().background("textfield").pad(12);
		pane.add(new ScrollPane(rightTable)).grow();
		mainInputTable.add(pane).width(384).top();
		mainInputTable.row();

		String buttonText = getString("CONTINUE");
		mainInputTable.add(App.createTextButton(buttonText, "btn_blue", new Callback() {
			@Override
			public void call() throws Exception {
				initTransaction();
			}

		})).width(120).height(61);

		buttonText = getString("MY_CARD");
		// Opens the player's card list; the null title and byte 100 are passed as they stand.
		mainInputTable.add(App.createTextButton(buttonText, "btn_blue", new ListScratchCardCallback(null, (byte) 100))).width(120).height(61);

		// Keeping the returned cell lets showMainInputForm and showOtpInputForm swap what this
		// panel shows without rebuilding it.
		contentCell = add(mainInputTable);
	}

	private void showMainInputForm() {
		contentCell.setActor(mainInputTable);
	}

	/**
	 * Builds a fresh summary and OTP form from the current selections each time, while
	 * mainInputTable is kept for going back. Returns without change if any selection is missing.
	 */
	private void showOtpInputForm() {
		SelectBoxItem selectedType = cardTypeInput.getSelected();
		SelectBoxItem selectedDenomination = denominationInput.getSelected();
		SelectBoxItem selectedQuantity = quantityInput.getSelected();

		if (selectedType == null || selectedDenomination == null || selectedQuantity == null) {
			return;
		}

		CardType cardType = (CardType) selectedType.getValue();
		Denomination denomination = (Denomination) selectedDenomination.getValue();
		short quantity = (short) selectedQuantity.getValue();

		CPlayer p = App.getCPlayer();

		Table info = new VisTable().top();

		info.pad(12).defaults().space(12);
		StringBuilder availableText = new StringBuilder();
		availableText.append(getString("AVAILABLE")).append(": [YELLOW]");
		availableText.append(StringUtil.formatMoney(p.getStarAvailableBalance()));
		availableText.append("[]");
		addLabel(info, availableText.toString()).left().row();

		StringBuilder text = new StringBuilder();
		text.append(getString("CARD_TYPE")).append(": [YELLOW]");
		text.append(cardType.name);
		text.append("[]");
		addLabel(info, text.toString()).left().row();

		text = new StringBuilder();
		text.append(getString("DENOMINATION")).append(": [YELLOW]");
		text.append(StringUtil.formatMoney(denomination.value));
		text.append("[]");
		addLabel(info, text.toString()).left().row();

		text = new StringBuilder();
		text.append(getString("QUANTITY")).append(": [YELLOW]");
		text.append(quantity);
		text.append("[]");
		addLabel(info, text.toString()).left().row();

		text = new StringBuilder();
		text.append(getString("COST")).append(": [YELLOW]");
		// Widens to long before multiplying so quantity times price cannot overflow int; for
		// example, 5 × 200000 gives 1000000.
		text.append(StringUtil.formatMoney((long) quantity * denomination.exchangeRate));
		text.append("[]");
		addLabel(info, text.toString()).left().row();

		otpField.setMessageText(getString("OTP"));
		otpField.setAlignment(Align.center);

		Table otpInputTable = new VisTable();
		otpInputTable.defaults().space(12).padTop(12);
		String buttonText = App.getString("GET_OTP");
		otpInputTable.add(App.createTextButton(buttonText, "btn_blue", new GetOtpCallback())).height(61).width(176);
		otpInputTable.add(otpField).height(61).width(176);
		info.add(otpInputTable).row();

		Table buttonTable = new VisTable();
		buttonTable.defaults().space(12).padTop(40);
		buttonText = getString("BACK");
		buttonTable.add(App.createTextButton(buttonText, "btn_blue", new Callback() {
			@Override
			public void call() throws Exception {
				showMainInputForm();
			}
		})).width(176).height(61);
		buttonText = getString("EXECUTE");
		// This panel itself is the Execute callback, so pressing it runs call().
		buttonTable.add(App.createTextButton(buttonText, "btn_blue", this)).width(176).height(61);
		info.add(buttonTable);

		contentCell.setActor(info);
	}

	/**
	 * Completes the purchase started by initTransaction by sending the typed OTP. Nothing is sent
	 * while the OTP field is empty.
	 */
	@Override
	public void call() throws Exception {
		otpValidator.validate();
		if (otpValidator.isFormInvalid()) {
			return;
		}

		OutboundMessage m = new OutboundMessage("BUY_SCRATCH_CARD");
		m.writeByte((byte) 2);
		m.writeAscii(otpField.getText());

		App.send(m, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage m, boolean success) throws Exception {
				if (success) {
					otpField.setText("");
					updateExpectedAmount();
					showMainInputForm();
					// Reads the quantity still selected in the main form. It fills <%p> in the
					// completion title and is passed as a byte to the card list callback; quantity
					// 3 gives a title showing 3.
					short quantity = (short) quantityInput.getSelected().getValue();
					String title = StringUtil.replaceAll(getString("COMPLETED"), "<%p>", String.valueOf(quantity));
					ListScratchCardCallback callback = new ListScratchCardCallback(title, (byte) quantity);
					callback.call();
				} else {
					try {
						// On failure the reply's first byte is a code. Only code 1 returns to the
						// main form, any other code leaves the OTP form shown, and a read error is
						// printed rather than thrown.
						byte code = m.readByte();
						if (code == 1) {
							showMainInputForm();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Both branches return the success flag the handler was given.
				return success;
			}
		},

		true, true);
	}

	/**
	 * Sends mode 1 with the type code, denomination value and quantity as a short, and switches to
	 * the OTP form only on a successful reply. Does nothing if any selection is missing.
	 */
	private void initTransaction() throws Exception {
		SelectBoxItem selectedType = cardTypeInput.getSelected();
		SelectBoxItem selectedDenomination = denominationInput.getSelected();
		SelectBoxItem selectedQuantity = quantityInput.getSelected();

		if (selectedType == null || selectedDenomination == null || selectedQuantity == null) {
			return;
		}

		OutboundMessage m = new OutboundMessage("BUY_SCRATCH_CARD");
		m.writeByte((byte) 1);

		CardType cardType = (CardType) selectedType.getValue();
		Denomination denomination = (Denomination) selectedDenomination.getValue();
		short quantity = (short) selectedQuantity.getValue();

		m.writeAscii(cardType.code);
		m.writeInt(denomination.value);
		m.writeShort(quantity);

		App.send(m, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage m, boolean success) throws Exception {
				if (success) {
					showOtpInputForm();
				}
				return success;
			}
		},

		true, true);
	}

	/**
	 * Recomputes the cost line as the selected denomination's price times quantity. A missing
	 * selection or any exception leaves the amount empty, but the COST prefix is still written.
	 */
	public void updateExpectedAmount() {
		String value;
		try {
			SelectBoxItem selectedDenomination = denominationInput.getSelected();
			SelectBoxItem selectedQuantity = quantityInput.getSelected();

			if (selectedDenomination != null && selectedQuantity != null) {
				Denomination denomination = (Denomination) selectedDenomination.getValue();
				short quantity = (short) selectedQuantity.getValue();
				value = StringUtil.formatMoney((long) quantity * denomination.exchangeRate);
			} else {
				value = "";
			}
		} catch (Exception e) {
			value = "";
		}

		StringBuilder costText = new StringBuilder();
		costText.append(getString("COST")).append(": [YELLOW]");
		costText.append(value);
		costText.append("[]");

		costLabel.setText(costText.toString());
	}

	protected Cell<VisLabel> addHeaderCell(Table table, String textId) {
		String text = getString(textId).toUpperCase();
		VisLabel label = new VisLabel(text, "table_row_hdr");
		label.setAlignment(Align.center);
		return table.add(label).growX();
	}

	/**
	 * Row 0 and other even rows use the even style and odd rows the odd one, giving alternating
	 * stripes.
	 */
	public String getCellLabelStyle(int rowIndex) {
		return rowIndex % 2 == 0 ? "table_row_even" : "table_row_odd";
	}

	protected Cell<VisLabel> addDataCell(Table table, int rowIndex, String text) {
		VisLabel label = new VisLabel(text, getCellLabelStyle(rowIndex));
		label.setAlignment(Align.center);
		return table.add(label).growX().fill();
	}

	private Cell<?> addInputControl(Table table, String labelId, Actor control) {
		// Prefixes label keys with BUY_SCRATCH_CARD. as getString does, and gives every control a
		// 280 by 64 size.
		return UI.addInputControl(table, "BUY_SCRATCH_CARD." + labelId, control, 280, 64);
	}

	private Cell<VisLabel> addLabel(Table table, String text) {
		VisLabel label = new VisLabel(text, "m-medium");
		label.setWrap(true);
		return table.add(label).growX();
	}

	private String getString(String key) {
		return App.getString("BUY_SCRATCH_CARD." + key);
	}

	private static class CardType {
		public String code;
		public String name;
		/**
		 * Keyed by denomination value and holding the maximum quantity for that value; the TreeMap
		 * keeps keys sorted.
		 */
		public Map<Integer, Integer> denominations = new TreeMap<Integer, Integer>();
	}

	private static class Denomination {
		public int value;
		public int exchangeRate;
	}
}
