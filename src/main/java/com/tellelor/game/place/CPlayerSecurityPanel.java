/*
 * Shows the player's phone settings on the security tab. init requests selector -3, stores the
 * verified flag on the CPlayer, and lays out a phone field with an activate or change button. The
 * update button sends UPDATE_PROFILE with the phone number after stripping spaces. After the
 * reply, a verified player gets an alert, and any other player gets a dialog offering activation.
 * In both cases the refresh callback then reloads the dialog's current tab and this panel.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ActivatePhoneCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangePhoneCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.NumericInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class CPlayerSecurityPanel extends VisTable {
  private VisValidatableTextField phoneField;
  private FormValidator validator;

  public CPlayerSecurityPanel() throws Exception {
    init();
  }

  public void init() throws Exception {
    OutboundMessage outbound = new OutboundMessage("PLAYER_PROFILE");
    outbound.writeLong(App.getCPlayer().getId());
    outbound.writeByte((byte) -3);
    outbound.writeAscii("");
    outbound.writeAscii("");

    App.send(outbound, new ResponseProcessor() {
      @Override
      public void process(InboundMessage in) throws Exception {
        long starBal = in.readLong();
        boolean verified = in.readByte() == 1;
        // Kept on the player, so the verify prompts elsewhere follow an activation.
        App.getCPlayer().setVerified(verified);
        String email = in.readAscii(),
               emailHint = in.readAscii(),
               phone = in.readAscii();
        boolean phoneActivate = in.readByte() == 1;

        layoutUI(starBal, verified, email, emailHint, phone, phoneActivate);
      }
    }, true, true);
  }

  private void layoutUI(long starBal, boolean verified, String email,
                        String emailHint, String phone, boolean phoneActivate) {
    clearChildren();

    final CPlayer player = App.getCPlayer();

    final Callback refresh = new Callback() {
      @Override
      public void call() throws Exception {
        CPlayerProfileTabbedDialog instance = CPlayerProfileTabbedDialog.instance;
        if (instance != null)
          instance.reloadTab();

        init();
      }
    };

    // The field and its validator are rebuilt on each layout, pre-filled with the phone from the
    // reply.
    phoneField = new VisValidatableTextField(phone);
    validator = new FormValidator(null);
    validator.notEmpty(phoneField, App.getString("REQUIRED"));
    phoneField.setMessageText(getString(""));

    // An activated phone is read-only, and only an editable one gets the numeric check.
    if (phoneActivate) {
      phoneField.setReadOnly(true);
    } else {
      validator.custom(phoneField, new NumericInputValidator());
    }


    pad(12.0f).defaults().space(12.0f);

    add(phoneField).width(240.0f);

    phoneField.setMessageText(getString("ADD_PHONE"));

    ActivatePhoneCallback activatePhoneCallback = new ActivatePhoneCallback(refresh);
    // Receives the field text at build time, which is the phone from the server, not later edits.
    ChangePhoneCallback changePhoneCallback = new ChangePhoneCallback(refresh, phoneField.getText());

    // A button is added only when a phone is on record: change for an activated phone, activate
    // otherwise.
    if (phone != null && !phone.isEmpty()) {
      add(phoneActivate ?
          UI.createTextButton(getString("CHANGE"), "btn_green", changePhoneCallback) :
          UI.createTextButton(getString("ACTIVATE"), "btn_green", activatePhoneCallback)).size(120.0f, 61.0f);
    }

    row();

    add(UI.createTextButton(getString("UPDATE"), "btn_green", new Callback() {
      @Override
      public void call() throws Exception {
        validator.validate();

        if (validator.isFormInvalid()) {
          return;
        }

        // The request holds two leading bytes and three empty text fields, then the phone, and the
        // order must match what the server reads.
        OutboundMessage outbound = new OutboundMessage("UPDATE_PROFILE");
        outbound.writeByte((byte) 2);
        outbound.writeByte((byte) 1);
        outbound.writeAscii("");
        outbound.writeString("");
        outbound.writeString("");
        // Spaces are removed before sending, e.g. "12 34 56" becomes "123456".
        outbound.writeAscii(phoneField.getText().replaceAll(" ", "")); // phone

        App.send(outbound, new ResponseProcessor() {
          @Override
          public void process(InboundMessage in) throws Exception {
            // isVerified holds the flag stored by the last init, so it reflects the status from
            // before this update.
            if (player.isVerified()) {
              UI.alert(getString("UPDATE_COMPLETED.1"), UI.ALERT_GENERAL);
            } else {
              new AppDialog(App.getString("ALERT"), true) {

                @Override
                protected void createUI(Table container) {
                  UI.addDialogMessage(container, StringUtil.stripUserContent(getString("UPDATE_COMPLETED.0")), "default");

                  addButton("CPLAYER_SECURITY.PHONE_ACTIVATE", 1, 400, new ActivatePhoneCallback(null));
                }
              }.show(App.getStage());
            }

            // Runs after either message so the tab and this panel are reloaded.
            refresh.call();
          }
        }, true, true);
      }
    }))
    .colspan(3)
    .size(240.0f, 61.0f);
  }

  private Cell addInputControl(String baseKey, Actor control) {
    return UI.addInputControl(this, "CPLAYER_SECURITY." + baseKey, control);
  }

  /**
   * Resolves keys under the "CPLAYER_SECURITY." prefix.
   */
  private static String getString(String key) {
    return App.getString("CPLAYER_SECURITY." + key);
  }

}
