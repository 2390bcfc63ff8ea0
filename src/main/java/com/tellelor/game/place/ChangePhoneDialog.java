/*
 * Changes the player's phone number by sending a new number together with a one-time code. The
 * dialog shows a phone field, a button that requests the code through GetOtpCallback, and a code
 * field. The completion button runs call(). call() validates both fields, sends them, and on reply
 * marks the player unverified, closes the dialog, runs the optional change callback, and shows an
 * alert.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.NumericInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ChangePhoneDialog extends AppDialog implements Callback {

	private VisValidatableTextField phoneField;
	private VisValidatableTextField otpField;
	private FormValidator validator;
	private Callback changedCallback;
	private String oldPhoneNumber;

	public ChangePhoneDialog(Callback changedCallback, String oldPhoneNumber) throws Exception {
		super(App.getString("CHANGE_PHONE"), false);
		phoneField = new VisValidatableTextField();
		otpField = new VisValidatableTextField();
		validator = new FormValidator(null);
		this.changedCallback = changedCallback;
		this.oldPhoneNumber = oldPhoneNumber;
		validator.notEmpty(phoneField, App.getString("REQUIRED"));
		// The phone field must be non-empty and also pass NumericInputValidator.
		validator.custom(phoneField, new NumericInputValidator());
		validator.notEmpty(otpField, App.getString("REQUIRED"));
	}

	@Override
	protected void createUI(Table table) {
		addInputControl(table, "PHONE", phoneField).row();
		table.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).height(61).growX().row();
		addInputControl(table, "OTP", otpField).row();
		addButton("CHANGE_PHONE.COMPLETE", 1, this);
	}

	@Override
	public void call() throws Exception {
		cancel();
		validator.validate();
		if (validator.isFormInvalid()) {
			return;
		}
		OutboundMessage outbound = new OutboundMessage("CHANGE_PHONE");
		// Both values are written as ASCII, phone number first and code second.
		outbound.writeAscii(phoneField.getText());
		outbound.writeAscii(otpField.getText());
		App.send(outbound, new ResponseProcessor() {
			@Override
			public void process(InboundMessage inbound) throws Exception {
				// Mark the player having no verified phone number
				App.getCPlayer().setVerified(false);
				hide();
				// The change callback is optional; when it is null the dialog only closes and
				// shows the alert.
				if (changedCallback != null) {
					changedCallback.call();
				}
				UI.alert(getString("COMPLETED"), UI.ALERT_GENERAL);
			}
		}, true, true);
	}

	/**
	 * Uses the localized label as the field's placeholder text and centers it, then gives the cell
	 * a fixed 560 by 61 size. An actor that is not a VisTextField is added with the same size but
	 * left unchanged.
	 */
	private Cell addInputControl(Table table, String key, Actor input) {
		String text = getString(key);
		if (input instanceof VisTextField) {
			VisTextField tf = (VisTextField) input;
			tf.setMessageText(text);
			tf.setAlignment(Align.center);
		}
		return table.add(input).height(61).width(560);
	}

	/**
	 * Prefixes every key with the dialog's namespace, so getString("COMPLETED") looks up
	 * "CHANGE_PHONE.COMPLETED".
	 */
	private static String getString(String key) {
		return App.getString("CHANGE_PHONE." + key);
	}
}
