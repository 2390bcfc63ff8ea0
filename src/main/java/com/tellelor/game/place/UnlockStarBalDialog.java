/*
 * Shows a dialog for unlocking part of a player's locked star balance after OTP entry. The
 * constructor stores the balances and amount and registers a non-empty rule for the OTP field;
 * createUI lists nickname, available, locked and amount, with a Get OTP button and the OTP field.
 * Its Unlock button runs call(), which sends "UNLOCK_STAR_BAL" with the amount and OTP and, on the
 * server's success reply, alerts, hides the dialog and runs the optional callback.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class UnlockStarBalDialog extends AppDialog implements Callback {
	private VisValidatableTextField otpField = new VisValidatableTextField();

	private FormValidator validator = new FormValidator(null);

	private Callback unlockedCallback;

	private long available, locked, amount;

	/**
	 * available and locked are only displayed; amount is also the value sent for unlocking.
	 */
	public UnlockStarBalDialog(long available, long locked, long amount, Callback onUnlocked) {
		super(App.getString("UNLOCK_STAR_BAL"), false);

		this.unlockedCallback = onUnlocked;

		this.available = available;
		this.locked = locked;
		this.amount = amount;

		validator.notEmpty(otpField, App.getString("REQUIRED"));
	}

	@Override
	protected void createUI(Table table) {
		CPlayer cplayer = App.getCPlayer();

		VisLabel nicknameLabel = new VisLabel(getString("NICK_NAME") + ": " + cplayer.getNickName());
		VisLabel availableLabel = new VisLabel(getString("STAR_BAL") + ": " + StringUtil.formatMoney(available));
		VisLabel lockedLabel = new VisLabel(getString("LOCKED_STAR_BAL") + ": " + StringUtil.formatMoney(locked));
		VisLabel amountLabel = new VisLabel(getString("AMOUNT") + ": " + StringUtil.formatMoney(amount));

		Table infoTable = new VisTable();

		infoTable.defaults().space(12);
		infoTable.add(nicknameLabel).left().row();
		infoTable.add(availableLabel).left().row();
		infoTable.add(lockedLabel).left().row();
		infoTable.add(amountLabel).left().row();

		table.add(infoTable).row();

		otpField.setMessageText(getString("OTP"));

		table.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).size(480, 61).padTop(16).row();
		table.add(otpField).size(480, 61).padTop(16).row();
		// Passing this makes the button run call().
		addButton("UNLOCK_STAR_BAL.UPDATE", 1, this);
	}

	private Cell addLabel(Table table, String text) {
		return table.add(new VisLabel(text, "m-medium"));
	}

	@Override
	public void call() throws Exception {
		cancel();

		// An empty OTP stops here and nothing is sent.
		validator.validate();
		if (validator.isFormInvalid()) {
			return;
		}

		OutboundMessage m = new OutboundMessage("UNLOCK_STAR_BAL");
		m.writeLong(amount);
		m.writeAscii(otpField.getText());
		App.send(m,new ResponseProcessor() {
			@Override
			public void process(InboundMessage m) throws Exception {
				// The "<%p>" placeholder in the localized message is replaced with the formatted
				// amount.
				UI.alert(StringUtil.replaceAll(getString("COMPLETED"),"<%p>",StringUtil.formatMoney(amount)), UI.ALERT_GENERAL);

				hide();

				// onUnlocked may be null, in which case nothing further runs after hiding.
				if (unlockedCallback != null) {
					unlockedCallback.call();
				}
			}
		},true,true);
	}

	/**
	 * Prefixes keys so lookups come from the UNLOCK_STAR_BAL group; the title and REQUIRED text in
	 * the constructor use App.getString directly.
	 */
	private static String getString(String key) {
		return App.getString("UNLOCK_STAR_BAL." + key);
	}
}
