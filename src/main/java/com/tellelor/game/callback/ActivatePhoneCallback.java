/*
 * Builds a dialog with an OTP field that must not be empty, a GET OTP button and an activate
 * button. The activate button checks the field locally before anything is sent. Only the server's
 * reply marks the player verified, then hides the dialog, runs activatedCallback and shows the
 * completion alert, in that order.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

/**
 * Activates the player's phone with an OTP: GET OTP sends SEND_OTP_AUTO, then ACTIVATE_PHONE
 * (Ascii otp, empty reply) marks the player verified. activatedCallback, which may be null, runs
 * afterwards.
 */
public class ActivatePhoneCallback implements Callback {
    private final Callback activatedCallback;

    public ActivatePhoneCallback(Callback activatedCallback) {
        this.activatedCallback = activatedCallback;
    }

    @Override
    public void call() throws Exception {
        // Field and validator are built outside the dialog and made final so the activate button's
        // inner callback can read both.
        final VisValidatableTextField otpField = new VisValidatableTextField();
        // With no button to disable, the form state is checked by hand when the player activates.
        final FormValidator validator = new FormValidator(null);
        validator.notEmpty(otpField, App.getString("REQUIRED"));
        otpField.setMessageText(App.getString("CHANGE_PHONE.OTP"));
        otpField.setAlignment(Align.center);

        App.showDialog(new AppDialog(App.getString("CPLAYER_SECURITY.PHONE_ACTIVATE"), false) {
            @Override
            protected void createUI(Table table) {
                table.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).height(61).growX().row();
                table.add(otpField).height(61).width(560).row();
                addButton("CPLAYER_SECURITY.ACTIVATE", 1, new Callback() {
                    @Override
                    public void call() throws Exception {
                        // The dialog stays open until the server accepts the OTP.
                        cancel();
                        // An empty field stops here and no request is sent.
                        validator.validate();
                        if (validator.isFormInvalid()) {
                            return;
                        }
                        OutboundMessage outbound = new OutboundMessage("ACTIVATE_PHONE");
                        outbound.writeAscii(otpField.getText());
                        App.send(outbound, new ResponseProcessor() {
                            @Override
                            public void process(InboundMessage inbound) throws Exception {
                                // Set before the callbacks run, so activatedCallback already sees
                                // the player as verified.
                                App.getCPlayer().setVerified(true);
                                hide();
                                if (activatedCallback != null) {
                                    activatedCallback.call();
                                }
                                UI.alert(App.getString("CPLAYER_SECURITY.ACTIVATE_COMPLETED"), 0);
                            }
                        }, true, true);
                    }
                });
            }
        });
    }
}
