/*
 * Shows a gift-code recharge form with a gift code field, a captcha and a submit button, all
 * checked by one validator. The panel is its own submit callback. When the form is valid, it sends
 * the code, the captcha answer and the captcha's client id to the server. The response handler
 * always refreshes the captcha; on success it also clears the code and shows the credited amount
 * in an alert.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class GiftCodeRechargePanel extends VisTable implements Callback {
    private VisValidatableTextField giftCodeField = new VisValidatableTextField();
    private FormValidator validator = new FormValidator(null);
    /**
     * The captcha table receives the same validator as the gift code field.
     */
    private CaptchaTable captchaTable = new CaptchaTable(validator, 120, 61, 61);

    public GiftCodeRechargePanel() throws Exception {
        validator.notEmpty(giftCodeField, App.getString("REQUIRED"));

        defaults().space(12);
        Table controlsGroup = new VisTable();
        controlsGroup.defaults().space(12);
        addInputControl(controlsGroup, "INPUT_GIFT_CODE", giftCodeField).row();
        addInputControl(controlsGroup, "CAPTCHA", captchaTable).row();

        controlsGroup.add(App.createTextButton(getString("SUBMIT").toUpperCase(), "btn_blue", this)).size(320, 61).padTop(32);
        add(controlsGroup).width(480);
    }

    /**
     * Only text fields get the title as placeholder text; other actors, such as the captcha table,
     * are added without it. Each control fills the row's width at a height of 61.
     */
    private Cell addInputControl(Table parent, String key, Actor actor) {
        String title = getString(key);
        if (actor instanceof VisTextField)
            ((VisTextField) actor).setMessageText(title);
        return parent.add(actor).height(61).growX();
    }

    /**
     * Keys are looked up under the recharge prefix, so SUBMIT reads RECHARGE_BY_GIFT_CODE.SUBMIT.
     */
    private String getString(String key) {
        return App.getString("RECHARGE_BY_GIFT_CODE." + key);
    }

    @Override
    public void call() throws Exception {
        validator.validate();
        if (validator.isFormInvalid())
            return;

        OutboundMessage msg = new OutboundMessage("RECHARGE_BY_GIFT_CODE");
        msg.writeAscii(giftCodeField.getText());
        msg.writeAscii(captchaTable.getText());
        msg.writeLong(captchaTable.getClientId());
        App.send(msg, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage response, boolean success) throws Exception {
                // The captcha is refreshed whether the recharge succeeded or failed, so each new
                // attempt needs a fresh captcha answer.
                captchaTable.updateCaptcha();

                if (success) {
                    giftCodeField.setText("");

                    // On success the response carries the credited amount as a long, which is
                    // formatted as money and put in place of $VALUE$ in the success text.
                    long value = response.readLong();

                    UI.alert(StringUtil.replaceAll(getString("SUCCESS"), "$VALUE$", StringUtil.formatMoney(value)), UI.ALERT_GENERAL);
                }
                return success;
            }
        }, true, true);
    }
}
