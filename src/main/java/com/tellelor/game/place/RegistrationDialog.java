/*
 * Runs account registration: nickname, password, confirmation and a captcha are checked by one
 * FormValidator before anything is sent. On execute, the captcha table opens its own websocket,
 * and once it is ready a REGISTER message carrying the credentials, captcha answer and device
 * details goes over that socket. Whatever the reply, the socket is then closed. Failure fetches a
 * new captcha for another try; success logs in at once with the same nickname and password.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.LoginCallback;
import com.tellelor.game.network.AbstractWebSocketClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.CaptchaTable;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class RegistrationDialog extends AppDialog implements Callback {

	private VisValidatableTextField nickNameField = new VisValidatableTextField("");

	private VisValidatableTextField passwordField = new VisValidatableTextField("");

	private VisValidatableTextField confirmPasswordField = new VisValidatableTextField("");

	private FormValidator validator = new FormValidator(null);

	/**
	 * Holds at most one websocket: openWebSocket closes any earlier one before creating another,
	 * then forwards the ready client to the caller's callback.
	 */
	private CaptchaTable captchaTable = new CaptchaTable(validator, 122, 61, 61) {
		private AbstractWebSocketClient websocket = null;

		@Override
		public void openWebSocket(final ArgCallback<AbstractWebSocketClient> callback) throws Exception {
			closeWebSocket();
			websocket = App.instance.createWebSocketClient(new ArgCallback<AbstractWebSocketClient>() {
				@Override
				public void call(AbstractWebSocketClient ws) throws Exception {
					callback.call(ws);
				}
			});
		}

		@Override
		public void closeWebSocket() {
			if (websocket != null) {
				// The client is paused before it is closed, then dropped, so repeated calls do
				// nothing and getWebSocket reports null afterwards.
				websocket.pause();
				websocket.close();
				websocket = null;
			}
		}

		@Override
		public AbstractWebSocketClient getWebSocket() {
			return websocket;
		}
	};

	private AbstractWebSocketClient ws = null;

	public RegistrationDialog() {
		super(App.getString("REGISTER"), false);

		nickNameField.setMessageText(App.getString("LOGIN_NAME"));

		passwordField.setMessageText(App.getString("PASSWORD"));
		passwordField.setPasswordCharacter('*');
		passwordField.setPasswordMode(true);

		confirmPasswordField.setMessageText(App.getString("CONFIRM_PASSWORD"));
		confirmPasswordField.setPasswordCharacter('*');
		confirmPasswordField.setPasswordMode(true);

		// Nickname must be 4 to 30 characters and password 6 to 30; each failing rule shows its
		// own message.
		validator.notEmpty(nickNameField, App.getString("REQUIRED"));
		validator.length(nickNameField, 4, 30, App.getString("LENGTH_VIOLATED", "4", "30"));
		validator.notEmpty(passwordField, App.getString("REQUIRED"));
		validator.length(passwordField, 6, 30, App.getString("LENGTH_VIOLATED", "6", "30"));
		validator.custom(passwordField, new FormInputValidator(App.getString("WEAK_PASSWORD")) {
			@Override
			protected boolean validate(String input) {
				// Rejects only all-digit passwords of 8 characters or fewer. For example, "123456"
				// fails, "123456789" passes with 9 digits, and "abc123" passes because it is not
				// all digits.
				return input.length() > 8 || !input.matches("\\d+");
			}
		});
		validator.custom(confirmPasswordField, new FormInputValidator(App.getString("CONFIRM_PASSWORD_MISMATCH")) {
			@Override
			protected boolean validate(String input) {
				// The comparison reads the password field when validation runs, so a later edit to
				// the password is caught on the next validate.
				return input.equals(passwordField.getText());
			}
		});

		getTitleTable().padLeft(20).left();
	}

	@Override
	protected void createUI(Table tab) {
		tab.add(nickNameField).growX().row();
		tab.add(passwordField).growX().row();
		tab.add(confirmPasswordField).growX().row();
		tab.add(captchaTable).growX().row();

		addButton("EXECUTE", 1, this);
		addButton("CANCEL", 2, null);
	}

	@Override
	public void call() throws Exception {
		// cancel() precedes validation, so it also applies when the form is invalid.
		this.cancel();

		validator.validate();
		if (validator.isFormInvalid())
			return;

		try {
			// The request is built only inside the callback, once the captcha table's socket is
			// ready to send.
			captchaTable.openWebSocket(new ArgCallback<AbstractWebSocketClient>() {
				@Override
				public void call(final AbstractWebSocketClient ws) throws Exception {
					final OutboundMessage msg = new OutboundMessage("REGISTER");
					// Fields go out in a fixed sequence: provider, nickname, password, captcha
					// answer, captcha client id, device imei, provider again, then a constant tag.
					// Only the password uses writeString, not writeAscii.
					msg.writeAscii(App.instance.getProvider());
					msg.writeAscii(nickNameField.getText());
					msg.writeString(passwordField.getText());
					msg.writeAscii(captchaTable.getText());
					msg.writeLong(captchaTable.getClientId());
					msg.writeAscii(App.instance.imei);
					msg.writeAscii(App.instance.getProvider());
					msg.writeAscii("tep99");

					ws.send(msg, new ResponseHandler() {
						@Override
						public boolean handle(final InboundMessage msg, boolean success) throws Exception {
							// The socket is closed before branching, so neither outcome leaves it
							// open.
							captchaTable.closeWebSocket();
							if (!success) {
								// A failed attempt brings up a fresh captcha, so the user can
								// answer it and try again.
								captchaTable.updateCaptcha();
							} else {
								// On success the entered nickname and password are reused to log
								// straight in.
								new LoginCallback(nickNameField.getText(), passwordField.getText(), true).call();
							}
							return success;
						}
					}, true, true);
				}
			});
		} catch (Exception e) {
			// Failure to connect or send shows the exception text and also refreshes the captcha.
			UI.alert(App.getString("CONNECT_FAIL") + ": " + e, UI.ALERT_GENERAL);
			captchaTable.updateCaptcha();
		}

	}

	/**
	 * Adds a centered small label spanning two columns, then ends the row.
	 */
	private void addNoticeLabel(Table tab, String text) {
		VisLabel lbl = new VisLabel(text, "small");
		lbl.setColor(new Color(0xFFFFFF80));
		tab.add(lbl).colspan(2).align(Align.center);
		tab.row();
	}
}
