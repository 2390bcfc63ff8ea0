/*
 * Lets the player buy a new nickname after confirming with a password. show() first asks the
 * server how many times the nickname has changed, turns that count into a price, and only then
 * opens the dialog. This is why the constructor is private. The dialog shows the cost, the current
 * name as read-only, and fields for the new name and password. call() validates, sends the
 * request, and stores the nickname returned by the server on the local player.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ChangeUserNameDialog extends AppDialog implements Callback {

	private VisValidatableTextField oldNickNameField;
	private VisValidatableTextField newNickNameField;
	private VisValidatableTextField passwordField;
	private VisLabel costLabel;
	private VisLabel descLabel;
	private VisLabel passwordDescLabel;
	private FormValidator validator;

	/**
	 * The cost is only displayed; it is not checked or sent here.
	 */
	private ChangeUserNameDialog(int cost) {
		super(App.getString("CHANGE_NAME.TITLE"), false);
		oldNickNameField = new VisValidatableTextField(App.getCPlayer().getNickName());
		// The new-name field starts with the current nickname, so the NOT_CHANGED rule below
		// rejects the form until the player edits it.
		newNickNameField = new VisValidatableTextField(App.getCPlayer().getNickName());
		passwordField = new VisValidatableTextField("");
		validator = new FormValidator(null);
		costLabel = new VisLabel(App.getString("CHANGE_NAME.COST") + " " + StringUtil.formatMoney(cost) + " " + App.getString("MONEY_UNIT"));
		descLabel = new VisLabel(App.getString("CHANGE_NAME.COST_DESC"), "small");
		oldNickNameField.setMessageText(App.getString("CHANGE_NAME.OLD_NAME"));
		oldNickNameField.setReadOnly(true);
		newNickNameField.setMessageText(App.getString("CHANGE_NAME.NEW_NAME"));
		passwordField.setMessageText(App.getString("PASSWORD"));
		passwordField.setPasswordCharacter('*');
		passwordField.setPasswordMode(true);
		validator.notEmpty(newNickNameField, App.getString("REQUIRED"));
		// The new nickname must be 4 to 30 characters long.
		validator.length(newNickNameField, 4, 30, App.getString("LENGTH_VIOLATED", "4", "30"));
		validator.notEmpty(passwordField, App.getString("REQUIRED"));
		validator.custom(newNickNameField, new FormInputValidator(App.getString("CHANGE_NAME.NOT_CHANGED")) {
			@Override
			protected boolean validate(String input) {
				// Rejects a new name identical to the current one shown in the read-only field.
				return !input.equals(oldNickNameField.getText());
			}
		});
		// The colour comes from libGDX's Color(int) constructor, which reads the value as
		// RGBA8888.
		passwordDescLabel = new VisLabel(App.getString("PASSWORD_DESC"), "small", new Color(0x43a6acff));
	}

	public static void show() {
		// Fetch number of times user changed nick name
		App.send(new OutboundMessage("GET_NICK_CHANGE_COUNT"), new ResponseProcessor() {
			@Override
			public void process(InboundMessage inbound) throws Exception {
				// The count arrives as a short and is the only value read from this reply.
				short changeCount = inbound.readShort();
				// Prepare cost based on the algorithm
				int cost = 0;
				// Change number k costs k*500, so the total is 500*n*(n+1)/2. For example, a count
				// of 3 gives 500+1000+1500 = 3000, and a count of 0 gives 0.
				for (int i = 0; i < changeCount; i++) {
					cost += (i + 1) * 500;
				}
				App.showDialog(new ChangeUserNameDialog(cost));
			}
		}, true, true);
	}

	@Override
	protected void createUI(Table table) {
		table.add(costLabel).align(Align.left).colspan(2).row();
		table.add(descLabel).align(Align.left).colspan(2).padTop(-8).padBottom(16).row();
		UI.addInputControl(table, "CHANGE_NAME.OLD_NAME", oldNickNameField).row();
		UI.addInputControl(table, "CHANGE_NAME.NEW_NAME", newNickNameField).row();
		table.add(passwordDescLabel).align(Align.left).colspan(2).padTop(8).padBottom(8).row();
		UI.addInputControl(table, "PASSWORD", passwordField).row();
		addButton("UPDATE", 1, this);
		addButton("CANCEL", 0, null);
	}

	@Override
	public void call() throws Exception {
		cancel();
		validator.validate();
		if (validator.isFormInvalid()) {
			return;
		}
		try {
			OutboundMessage outbound = new OutboundMessage("CHANGE_NICK_NAME");
			// The nickname goes out as ASCII and the password as a string, in that order.
			outbound.writeAscii(newNickNameField.getText());
			outbound.writeString(passwordField.getText());
			App.send(outbound, new ResponseProcessor() {
				@Override
				public void process(InboundMessage inbound) throws Exception {
					// The nickname echoed back by the server is what gets stored, not the text
					// typed in the field.
					String nickName = inbound.readAscii();
					App.getCPlayer().setNickName(nickName);
					UI.alert(App.getString("CHANGE_NAME.COMPLETE"), UI.ALERT_GENERAL);
					hide();
				}
			}, true, true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
}
