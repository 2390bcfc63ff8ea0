/*
 * Collects the old password, a new password and its confirmation, checks them against local form
 * rules, then asks the server to change the password. The constructor builds the three masked
 * fields and registers every rule on one FormValidator. createUI lays out the fields with an
 * update button bound to call() and a plain cancel button. call() runs the validator and sends a
 * request only when every rule passes; the server's reply triggers a success alert and closes the
 * dialog.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ChangePasswordDialog extends AppDialog implements Callback {

	private VisValidatableTextField oldPasswordField;
	private VisValidatableTextField newPasswordField;
	private VisValidatableTextField confirmPasswordField;
	private FormValidator validator;

	public ChangePasswordDialog() {
		super(App.getString("CHANGE_PASSWORD.TITLE"), false);
		oldPasswordField = new VisValidatableTextField("");
		newPasswordField = new VisValidatableTextField("");
		confirmPasswordField = new VisValidatableTextField("");
		oldPasswordField.setMessageText(App.getString("CHANGE_PASSWORD.OLD_PASSWORD"));
		oldPasswordField.setPasswordCharacter('*');
		oldPasswordField.setPasswordMode(true);
		newPasswordField.setMessageText(App.getString("CHANGE_PASSWORD.NEW_PASSWORD"));
		newPasswordField.setPasswordCharacter('*');
		newPasswordField.setPasswordMode(true);
		confirmPasswordField.setMessageText(App.getString("CONFIRM_PASSWORD"));
		confirmPasswordField.setPasswordCharacter('*');
		confirmPasswordField.setPasswordMode(true);
		validator = new FormValidator(null);
		validator.notEmpty(oldPasswordField, App.getString("REQUIRED"));
		validator.notEmpty(newPasswordField, App.getString("REQUIRED"));
		// The new password must be 6 to 30 characters long; the same numbers are passed into the
		// localized error text.
		validator.length(newPasswordField, 6, 30, App.getString("LENGTH_VIOLATED", "6", "30"));
		validator.custom(newPasswordField, new FormInputValidator(App.getString("WEAK_PASSWORD")) {
			@Override
			protected boolean validate(String input) {
				// Weak-password rule: a password of 8 or fewer characters made only of digits is
				// rejected. For example "123456" fails, while "1234567890" (ten digits) and
				// "abc123" pass.
				if (input.length() <= 8) {
					return !input.matches("\\d+");
				}
				return true;
			}
		});
		validator.custom(confirmPasswordField, new FormInputValidator(App.getString("CONFIRM_PASSWORD_MISMATCH")) {
			@Override
			protected boolean validate(String input) {
				// Compares against the new-password field's text at the moment of validation, so
				// editing the new password after typing the confirmation is still caught.
				return input.equals(newPasswordField.getText());
			}
		});
	}

	@Override
	protected void createUI(Table table) {
		UI.addInputControl(table, "CHANGE_PASSWORD.OLD_PASSWORD", oldPasswordField).row();
		UI.addInputControl(table, "CHANGE_PASSWORD.NEW_PASSWORD", newPasswordField).row();
		UI.addInputControl(table, "CONFIRM_PASSWORD", confirmPasswordField).row();
		addButton("UPDATE", 1, this);
		addButton("CANCEL", 0, null);
	}

	@Override
	public void call() throws Exception {
		cancel();
		// If any registered rule fails, the method returns before building a message, and nothing
		// is sent.
		validator.validate();
		if (validator.isFormInvalid()) {
			return;
		}
		try {
			OutboundMessage outbound = new OutboundMessage("CHANGE_PASSWORD");
			// Only the old and new passwords are written, in that order; the confirmation is
			// checked on the client and never sent.
			outbound.writeString(oldPasswordField.getText());
			outbound.writeString(newPasswordField.getText());
			App.send(outbound, new ResponseProcessor() {
				@Override
				public void process(InboundMessage inbound) {
					// The reply's contents are not read; any reply that reaches this processor is
					// treated as success.
					UI.alert(App.getString("CHANGE_PASSWORD.COMPLETE"), UI.ALERT_GENERAL);
					hide();
				}
			}, true, true);
		} catch (Exception e) {
			// Errors raised while building or sending the request go to the app-wide handler
			// instead of escaping call().
			App.handleException(e);
		}
	}
}
