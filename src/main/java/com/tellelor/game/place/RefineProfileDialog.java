/*
 * Lets the current player change their full name, starting from the present name. The name must be
 * non-empty and 4 to 30 characters before it is sent as a REFINE_PROFILE request. On the server's
 * reply the local player's name is updated, a completion alert is shown and the dialog is hidden.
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
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class RefineProfileDialog extends AppDialog implements Callback {
	private VisValidatableTextField fullNameField = new VisValidatableTextField("");

	private FormValidator validator = new FormValidator(null);

	public RefineProfileDialog() {
		super(App.getString("REFINE_PROFILE").toUpperCase());
		fullNameField.setText(App.getCPlayer().getFullName());
		fullNameField.setMessageText(App.getString("LOGIN_NAME"));
		validator.notEmpty(fullNameField, App.getString("REQUIRED"));
		// Both rules report their own message; the length message is filled with the same bounds 4
		// and 30 that the check uses.
		validator.length(fullNameField, 4, 30, App.getString("LENGTH_VIOLATED", "4", "30"));
	}

	@Override
	protected void createUI(Table tab) {
		tab.defaults().pad(12).space(12);
		tab.add(fullNameField).width(320).growX().row();
		addButton("UPDATE", 1, this);
	}

	@Override
	public void call() throws Exception {
		// cancel() comes first, so it takes effect even when validation fails and the method
		// returns.
		cancel();

		validator.validate();
		if (validator.isFormInvalid())
			return;

		try {
			OutboundMessage msg = new OutboundMessage("REFINE_PROFILE");
			// The name is captured once, so the reply updates the local player with the value
			// actually sent, not with later edits to the field.
			final String fullName = fullNameField.getText();
			msg.writeAscii(fullName);

			App.send(msg, new ResponseProcessor() {
				@Override
				public void process(InboundMessage msg) throws Exception {
					// The local name changes once the server has taken it.
					App.getCPlayer().setFullName(fullName);
					UI.alert(App.getString("REFINE_PROFILE.COMPLETE"), UI.ALERT_GENERAL);
					// Hiding is left to the success path, so the dialog stays up if no reply
					// arrives.
					RefineProfileDialog.this.hide();
				}
			}, true, true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
}
