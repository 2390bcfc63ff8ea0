/*
 * Builds and reads back the dialog forms for creating and configuring a game table in a zone.
 * showCreationForm opens a dialog whose createUI calls fillCreationFormElements to add a
 * bet-amount select box named "betAmt". Its create button reads the selected index, gathers
 * attributes through extractAttrs and passes both to zone.createTable. Attributes are read back by
 * actor name: getAttrNames supplies the keys, and extractAttr finds each named actor and reads its
 * selected value or text. Subclasses add controls with addSelectBoxAttr and addLabelAttr, supply
 * names and display text, and must implement createTable.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class AbstractTableBuilder {
	protected Zone zone;

	public AbstractTableBuilder(Zone zone) {
		super();
		this.zone = zone;
	}

	/**
	 * Returns the selected item's value as a string for a select box, or the text for either text
	 * field type, and null when no actor has that name or it is some other widget.
	 */
	public String extractAttr(Table contentTable, String key) {
		Actor obj = contentTable.findActor(key);
		if (obj instanceof SelectBox) {
			SelectBox selectBox = (SelectBox) obj;
			SelectBoxItem selectedItem = (SelectBoxItem) selectBox.getSelected();
			return selectedItem.getValue() + "";
		} else if (obj instanceof TextField)
			return ((TextField) obj).getText();
		else if (obj instanceof VisTextField)
			return ((VisTextField) obj).getText();
		return null;
	}

	/**
	 * Keys with no matching actor are skipped, so params only gains entries for controls actually
	 * in the table; an existing entry with the same key is overwritten.
	 */
	public void fillAttrs(Table contentTable, Map<String, String> params) {
		LinkedList<String> refs = getAttrNames();
		for (String ref : refs) {
			String value = extractAttr(contentTable, ref);
			if (value != null) {
				params.put(ref, value);
			}
		}
	}

	/**
	 * The base list is empty, so extractAttrs returns an empty map unless a subclass overrides
	 * this.
	 */
	protected LinkedList<String> getAttrNames() {
		return new LinkedList<>();
	}

	public Map<String, String> extractAttrs(Table contentTable) {
		HashMap<String, String> params = new HashMap<String, String>();
		fillAttrs(contentTable, params);
		return params;
	}

	/**
	 * Each item's value is its index in zone.betAmts, not the amount: with amounts 100 and 500,
	 * choosing the second item yields 1, which the create button later passes on as the bet id.
	 */
	public void fillCreationFormElements(Table contentTable) {
		Array<SelectBoxItem> items = new Array<>();
		String unit = App.getString(
			"MONEY_UNIT." + App.getCPlayer().getCurrency());
		for (int i = 0; i < zone.betAmts.size(); i++) {
			String text = StringUtil.formatMoney(zone.betAmts.get(i).intValue()) + " "
				+ unit;
			SelectBoxItem item = new SelectBoxItem(text, i);
			items.add(item);
		}
		SelectBox selectBox = UI.createSelectBox(items, 3);
		selectBox.setName("betAmt");
		UI.addInputControl(contentTable, "BET_AMT", selectBox, 360, 61).row();
	}

	public void showCreationForm(String roomId,
			final Callback callback) {
		App.showDialog(new AppDialog(App.getString("CREATE_TABLE"), false) {
			@Override
			protected void createUI(Table contentTable) {
				fillCreationFormElements(contentTable);

				addButton("CREATE_TABLE", 1, new Callback() {
					@Override
					public void call() {
						Table contentTable = getContentTable();
						SelectBox selectBox = contentTable.findActor("betAmt");
						// Does nothing when no "betAmt" actor is present.
						if (selectBox == null)
							return;
						SelectBoxItem selectedItem = (SelectBoxItem) selectBox
								.getSelected();
						int betAmtId = (Integer) selectedItem.getValue();
						Map<String, String> attrs = extractAttrs(contentTable);
						try {
							// The index is narrowed to a byte for createTable.
							zone.createTable(roomId,
									(byte) betAmtId, attrs, callback);
						} catch (Exception e) {
							// Failures from createTable go to App.handleException instead of
							// escaping the button callback.
							App.handleException(e);
						}
					}
				});
				addButton("CANCEL", 0, null);
			}
		});
	}

	/**
	 * Shows the player's current bet amount read-only, looked up by the player's table bet index;
	 * unlike the creation form, the raw number is shown without formatMoney.
	 */
	public void fillConfigurationFormElements(Table contentTable,
			AbstractGameTable gameTable) {
		CPlayer player = App.getCPlayer();
		int currencyIdx = App.getCPlayer().getCurrency();
		String unit = App.getString("MONEY_UNIT." + currencyIdx);
		String text = zone.betAmts.get(player.getTableBetAmtId()) + " " + unit;
		VisTextField textField = new VisTextField(text);
		textField.setName("betAmt");
		textField.setReadOnly(true);
		UI.addInputControl(contentTable, "BET_AMT", textField, 360, 61).row();
	}

	public void showConfigurationForm(final AbstractGameTable gameTable) {
		AppDialog dialog = new AppDialog(App.getString("TABLE_CONFIG"), false) {
			@Override
			protected void createUI(Table contentTable) {
				fillConfigurationFormElements(contentTable, gameTable);
			}
		};
		App.showDialog(dialog);
	}

	/**
	 * Labels come from getAttrDesc applied to each value's decimal string, which by default is
	 * just that number.
	 */
	protected void addSelectBoxAttr(Table contentTable, int[] subItems,
			String key, String labelKey, int maxListRow) {
		String[] labels = new String[subItems.length];
		for (int i = 0; i < subItems.length; i++) {
			labels[i] = getAttrDesc(key, subItems[i] + "");
		}
		addSelectBoxAttr(contentTable, subItems, labels, key, labelKey,
				maxListRow);
	}

	/**
	 * labels must have at least as many entries as subItems, since it is indexed by the same
	 * counter. The box is named key so extractAttr can later read its selected value.
	 */
	protected void addSelectBoxAttr(Table contentTable, int[] subItems,
			String[] labels, String key, String labelKey, int maxListRow) {
		Array<SelectBoxItem> items = new Array<>();
		for (int i = 0; i < subItems.length; i++) {
			SelectBoxItem item = new SelectBoxItem(labels[i], subItems[i]);
			items.add(item);
		}
		SelectBox selectBox = UI.createSelectBox(items, maxListRow);
		selectBox.setName(key);
		UI.addInputControl(contentTable, labelKey, selectBox, 360, 61).row();
	}

	/**
	 * Adds nothing when the player's table attributes have no entry for key. Because the field is
	 * named key and shows getAttrDesc text, extractAttr would return that display text rather than
	 * the raw value.
	 */
	protected void addLabelAttr(Table contentTable, String key, String labelKey) {
		Map<String, String> tableAttrs = App.getCPlayer().getTableAttrs();
		String val = tableAttrs.get(key);
		if (val == null)
			return;
		VisTextField textField = new VisTextField(getAttrDesc(key, val));
		textField.setName(key);
		textField.setReadOnly(true);
		UI.addInputControl(contentTable, labelKey, textField, 360, 61).row();
	}

	public abstract AbstractGameTable createTable(String name, Place parent);

	/**
	 * Maps a raw attribute value to display text; the default returns it unchanged.
	 */
	public String getAttrDesc(String key, String val) {
		return val;
	}
}
