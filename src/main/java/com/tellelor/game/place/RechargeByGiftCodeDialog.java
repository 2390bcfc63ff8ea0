/*
 * Shows a dialog that takes a gift code and requires it to be non-empty before sending it as a
 * RECHARGE_BY_GIFT_CODE request. When the server replies, it reads the credited amount and tells
 * the player, in an alert, which code was used and how much it added.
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
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class RechargeByGiftCodeDialog extends AppDialog implements Callback {
	private VisValidatableTextField giftCodeField = new VisValidatableTextField();

	private FormValidator validator = new FormValidator(null);

	public RechargeByGiftCodeDialog() {
		super(App.getString("RECHARGE_BY_GIFT_CODE"), false);

		giftCodeField.setMessageText(App.getString("RECHARGE_BY_GIFT_CODE.INPUT_GIFT_CODE"));
		validator.notEmpty(giftCodeField, App.getString("REQUIRED"));
	}

	@Override
	protected void createUI(Table tab) {
		tab.add(giftCodeField).width(480);
		addButton("EXECUTE", 1, this);
		addButton("CANCEL", 0, null);
	}

	@Override
	public void call() throws Exception {
		// cancel() runs before validation, so it applies even when the form is invalid and the
		// method returns early.
		cancel();

		validator.validate();
		if (validator.isFormInvalid())
			return;

		try {
			OutboundMessage msg = new OutboundMessage("RECHARGE_BY_GIFT_CODE");
			// The code is sent with writeAscii, exactly as typed.
			msg.writeAscii(giftCodeField.getText());
			App.send(msg, new ResponseProcessor() {
				@Override
				public void process(InboundMessage msg) throws Exception {
					long value = msg.readLong();

					// The template's "$GIFT_CODE$" becomes the field's text as read when the reply
					// arrives, and "$VALUE$" becomes the returned amount formatted as money.
					UI.alert(StringUtil.replaceAll(StringUtil.replaceAll(App.getString("RECHARGE_BY_GIFT_CODE.SUCCESS")
									, "$GIFT_CODE$", giftCodeField.getText())
							, "$VALUE$", StringUtil.formatMoney(value)), UI.ALERT_GENERAL);
				}
			}, true, true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
}
