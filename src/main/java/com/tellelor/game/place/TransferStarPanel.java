/*
 * Builds a form for sending star balance to another player through a three-step exchange of
 * "TRANSFER" messages with the server. The constructor asks with code 3 for the fee share and a
 * notice, and only lays out the UI once the reply arrives; unverified players get just a verify
 * prompt. Continue validates the form and sends code 1 with recipient, amount, currency and
 * purpose, and on success the same cell swaps to an OTP summary. Its Transfer button runs call(),
 * which sends code 2 with the OTP and on success clears every field and swaps back.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.callback.ListMerchantCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.StarAmountInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.io.IOException;

/**
 * Implements Callback so the panel itself can be handed to the OTP-step Transfer button.
 */
public class TransferStarPanel extends VisTable implements Callback {
	private VisValidatableTextField
			fullNameField = new VisValidatableTextField(""),
			reFullNameField = new VisValidatableTextField(""),
			amountField = new VisValidatableTextField(""),
			purposeField = new VisValidatableTextField("");
	/**
	 * Replaced in layoutUI by a label placed inside the form, so text set by updateExpectedAmount
	 * lands on the widget that is shown.
	 */
	private VisLabel receivedAmountLabel = new VisLabel("0", new Color(0xFDB668FF));
	private FormValidator validator = new FormValidator(null);

	private VisTable mainInputTable = new VisTable();
	/**
	 * Single slot in this table whose actor is swapped between the input form and the OTP form; it
	 * is only set once layoutUI reaches the verified path.
	 */
	private Cell contentCell;

	private VisValidatableTextField otpField = new VisValidatableTextField();
	private FormValidator otpValidator = new FormValidator(null);

	/**
	 * Fraction of the sent amount that the recipient gets; it stays zero until the server reply in
	 * the constructor arrives.
	 */
	private float receivedPct;

	public TransferStarPanel() throws Exception {
		OutboundMessage m = new OutboundMessage("TRANSFER");
		m.writeByte((byte) 3);
		App.send(m, new ResponseProcessor() {
			@Override
			public void process(InboundMessage m) throws Exception {
				// The short is in hundredths: a value of 95 gives 0.95, so sending 20000 shows
				// 19000 received.
				receivedPct = m.readShort() / 100f;
				String notice = m.readString();

				// Layout waits for this reply, so the panel stays empty until the server answers.
				layoutUI(notice);
			}
		}, true, true);
	}

	public void layoutUI(String notice) {
		CPlayer cplayer = App.getCPlayer();
		// Unverified players get only the prompt; the validators, forms and contentCell stay
		// unset, and no transfer button exists.
		if (!cplayer.isVerified()) {
			add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
			add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback())).size(448, 61).padTop(12);

			return;
		}

		mainInputTable.defaults().space(24);

		validator.notEmpty(fullNameField, App.getString("REQUIRED"));
		validator.length(fullNameField, 4, 30, App.getString("LENGTH_VIOLATED", "4", "30"));
		// Runs when validate() is called and compares against whatever the recipient field holds
		// at that moment.
		validator.custom(reFullNameField, new FormInputValidator(App.getString("CONFIRM_NICKNAME_MISMATCH")) {
			@Override
			protected boolean validate(String s) {
				return s.equals(fullNameField.getText());
			}
		});
		validator.notEmpty(amountField, App.getString("REQUIRED"));
		validator.custom(amountField, new StarAmountInputValidator());
		// The true flag lets an amount equal to 10000 pass, so 10000 is the smallest accepted
		// value.
		validator.valueGreaterThan(amountField, getString("AMOUNT_VIOLATED_TOO_SMALL"), 10_000, true);
		validator.notEmpty(purposeField, App.getString("REQUIRED"));

		otpValidator.notEmpty(otpField, App.getString("REQUIRED"));

		// mainInputTable:form
		Table form = new VisTable();

		form.defaults().space(12);
		addLabel(form, getString("AVAILABLE") + ": [YELLOW]" + StringUtil.formatMoney(cplayer.getStarAvailableBalance()) + "[]").row();
		addInputControl(form, "RECIPIENT", fullNameField).row();
		addInputControl(form, "CONFIRM_RECIPIENT", reFullNameField).row();
		addInputControl(form, "AMOUNT", amountField).row();

		// Recomputes the received figure on each edit of the amount.
		amountField.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				updateExpectedAmount();
			}
		});

		receivedAmountLabel = (VisLabel) addLabel(form, "").getActor();
		form.row();
		addInputControl(form, "PURPOSE", purposeField);

		mainInputTable.add(form).width(320).top();

		// Called once so the received line shows before any typing; with the empty field the parse
		// fails and only the caption appears.
		updateExpectedAmount();

		VisLabel noticeLabel = new VisLabel(notice, "m-medium");
		noticeLabel.setWrap(true);
		mainInputTable.add(noticeLabel).width(480).top().padTop(32).row();

		String continueLabel = getString("CONTINUE");
		mainInputTable.add(App.createTextButton(continueLabel, "btn_blue", new Callback() {
			@Override
			public void call() throws Exception {
				initTransfer();
			}
		})).size(144, 61);

		// Picking a merchant fills both recipient fields through setRecipient, so the confirmation
		// check passes.
		mainInputTable.add(App.createTextButton(getString("MERCHANT"), "btn_blue", new ListMerchantCallback(App.getString("TRANSFER"), new ArgCallback<String>() {
			@Override
			public void call(String fullName) {
				setRecipient(fullName);
			}
		}))).size(144, 61);

		contentCell = add(mainInputTable);
	}

	private void showMainInputForm() {
		contentCell.setActor(mainInputTable);
	}

	private void showOtpInputForm() {
		CPlayer cplayer = App.getCPlayer();

		// Reached from initTransfer's success handler, after the amount field has passed every
		// validator rule.
		long amount = Long.parseLong(amountField.getText());
		long availBalance = cplayer.getStarAvailableBalance();

		// For example, 50000 available and 20000 sent leaves 30000 shown as remaining.
		long remainBal = availBalance - amount;
		// The cast truncates: 10001 at 0.95 is 9500.95, shown as 9500.
		long receiveAmount = (long) (amount * receivedPct);

		Table form = new VisTable().top();

		form.defaults().space(12);

		addLabel(form, getString("REMAIN_AMOUNT") + ": [YELLOW]" + StringUtil.formatMoney(remainBal) + "[]").left().row();
		addLabel(form, getString("RECIPIENT") + ": [YELLOW]" + fullNameField.getText() + "[]").left().row();
		addLabel(form, getString("RECEIVED_AMOUNT") + ": [YELLOW]" + StringUtil.formatMoney(receiveAmount) + "[]").left().row();
		addLabel(form, getString("PURPOSE") + ": [YELLOW]" + purposeField.getText() + "[]").left().row();

		otpField.setAlignment(Align.center);

		addInputControl(form, "OTP", otpField).width(416).padTop(12).row();

		VisTable btns = new VisTable();

		btns.defaults().pad(8.0f);
		btns.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).size(176, 61).padTop(25);
		// Passing this routes the click to call(), which submits the OTP.
		btns.add(App.createTextButton(getString("TRANSFER"), "btn_blue", this)).size(176, 61).padTop(25);

		form.add(btns).growX();

		contentCell.setActor(form);
	}

	/**
	 * Fills both name fields so the confirmation rule matches.
	 */
	public void setRecipient(String fullName) {
		fullNameField.setText(fullName);
		reFullNameField.setText(fullName);
	}

	@Override
	public void call() throws Exception {
		// Only non-emptiness of the OTP is checked here; the server judges its value.
		otpValidator.validate();
		if (otpValidator.isFormInvalid()) {
			return;
		}

		OutboundMessage m = new OutboundMessage("TRANSFER");
		m.writeByte((byte) 2);
		m.writeAscii(otpField.getText());

		App.send(m, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage m, boolean success) {
				// Clearing all fields and refreshing the label resets the main form for a new
				// transfer before it is shown again.
				if (success) {
					fullNameField.setText("");
					reFullNameField.setText("");
					amountField.setText("");
					purposeField.setText("");
					otpField.setText("");

					updateExpectedAmount();
					showMainInputForm();
				} else {
					try {
						byte errorCode = m.readByte();
						// Error code 1 sends the player back to the input form; other codes, or a
						// reply without a code byte, leave the OTP form in place.
						if (errorCode == 1) {
							showMainInputForm();
						}
					} catch (Exception ex) {

					}
				}

				return success;
			}
		}, true, true);
	}

	/**
	 * Nothing is sent unless every main-form rule passes, and the OTP form appears only after the
	 * server accepts this request.
	 */
	private void initTransfer() throws IOException {
		validator.validate();
		if (validator.isFormInvalid()) {
			return;
		}

		OutboundMessage m = new OutboundMessage("TRANSFER");
		m.writeByte((byte) 1);
		m.writeString(fullNameField.getText());
		m.writeLong(Long.parseLong(amountField.getText()));
		// The currency byte tags the amount as star balance.
		m.writeByte((byte) App.CURRENCY_STAR);
		m.writeString(purposeField.getText());

		App.send(m, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage m, boolean success) {
				if (success) {
					showOtpInputForm();
				}

				return success;
			}
		}, true, true);
	}

	/**
	 * Empty or non-numeric amount text makes the parse throw, leaving the value blank while the
	 * caption stays.
	 */
	public void updateExpectedAmount() {
		String amountStr = amountField.getText();
		String receiveAmountStr = "";
		try {
			long amount = (long) (Long.parseLong(amountStr) * receivedPct);
			receiveAmountStr = StringUtil.formatMoney(amount);
		} catch (Exception ex) {

		}

		String label = getString("RECEIVED_AMOUNT") + ": [YELLOW]" + receiveAmountStr + "[]";

		receivedAmountLabel.setText(label);
	}

	/**
	 * Uses the localized text as the placeholder hint when the control is a text field, and
	 * returns the cell so callers can chain sizing or row().
	 */
	private Cell addInputControl(Table table, String key, Actor control) {
		String string = getString(key);
		if (control instanceof VisTextField) {
			VisTextField textControl = (VisTextField) control;
			textControl.setMessageText(string);
		}
		return table.add(control).height(61).growX();
	}

	private Cell addLabel(Table table, String text) {
		VisLabel label = new VisLabel(text, "m-medium");
		label.setWrap(true);
		return table.add(label).growX();
	}

	/**
	 * Prefixes keys so every lookup here comes from the TRANSFER group of localized strings.
	 */
	private String getString(String key) {
		return App.getString("TRANSFER." + key);
	}
}
