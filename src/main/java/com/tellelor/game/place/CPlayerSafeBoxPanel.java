/*
 * Lets a verified player move stars between the available and locked balances. The constructor
 * sets the amount field's rules, requiring it to be non-empty, numeric, and at least 1, because
 * the final true also accepts a value equal to 1. It then runs init, which requests selector -5
 * and lays out the panel from the available and locked amounts in the reply. Unverified players
 * see only a verify prompt. With the lock option, the update button sends LOCK_STAR_BAL directly;
 * with unlock, it opens UnlockStarBalDialog. Both paths end by calling init again so the balances
 * are reloaded.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.NumericInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class CPlayerSafeBoxPanel extends VisTable {
  /**
   * Created once and bound to the validator in the constructor, so each layout pass reuses it and
   * only clears its text rather than replacing it.
   */
  private VisValidatableTextField amountField = new VisValidatableTextField();
  private FormValidator validator;
  private VisTextButton updateButton;

  public CPlayerSafeBoxPanel() throws Exception {
    amountField.setMessageText(getString("AMOUNT"));

    validator = new FormValidator(null);
    validator.notEmpty(amountField, App.getString("REQUIRED"));
    validator.custom(amountField, new NumericInputValidator());
    validator.valueGreaterThan(amountField, getString("AMOUNT_VIOLATED_TOO_SMALL"), 1.0f, true);

    init();
  }

  public void init() throws Exception {
    OutboundMessage outbound = new OutboundMessage("PLAYER_PROFILE");
    outbound.writeLong(App.getCPlayer().getId());
    outbound.writeByte((byte) -5);
    outbound.writeAscii("");
    outbound.writeAscii("");

    App.send(outbound, new ResponseProcessor() {
      @Override
      public void process(InboundMessage in) throws Exception {
        long available = in.readLong();
        long locked = in.readLong();

        layoutUI(available, locked);
      }
    }, true, true);
  }

  private void layoutUI(long available, long locked) {
    clearChildren();
    defaults().space(12.0f);

    CPlayer player = App.getCPlayer();
    // Returns before the options and the update button are built, so updateButton stays unset for
    // unverified players.
    if (!player.isVerified()) {
      add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
      add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback())).size(560.0f, 61.0f).padTop(16.0f);
      return;
    }

    VisLabel nickNamePrompt = new VisLabel(getString("NICK_NAME") + ": " + player.getNickName());
    VisLabel availablePrompt = new VisLabel(getString("STAR_BAL") + ": " + StringUtil.formatMoney(available));
    VisLabel lockedPrompt = new VisLabel(getString("LOCKED_STAR_BAL") + ": " + StringUtil.formatMoney(locked));

    VisCheckBox lockButton = new VisCheckBox(getString("ACTION.1"));
    VisCheckBox unlockButton = new VisCheckBox(getString("ACTION.2"));

    VisLabel actionLabel = new VisLabel(getString("ACTION"));

    add(nickNamePrompt).colspan(3).left().row();
    add(availablePrompt).colspan(3).left().row();
    add(lockedPrompt).colspan(3).left().row();
    add(actionLabel); add(lockButton).padLeft(16.0f); add(unlockButton).padLeft(16.0f).row();

    // The button group makes the two checkboxes mutually exclusive, so getChecked names the
    // selected action.
    final ButtonGroup<VisCheckBox> actionGroup = new ButtonGroup<VisCheckBox>();
    actionGroup.add(lockButton); actionGroup.add(unlockButton);

    Callback selectionCallback = new Callback() {
      @Override
      public void call() {
        // updateButton is assigned later in this method, but clicks can only arrive after layout
        // ends, so it is set by then. Lock shows UPDATE; unlock shows CONTINUE because it opens a
        // further dialog.
        updateButton.setText(getString(actionGroup.getChecked() == lockButton ? "UPDATE" : "CONTINUE").toUpperCase());
      }
    };
    App.addClickCallback(lockButton, selectionCallback);
    App.addClickCallback(unlockButton, selectionCallback);

    // Lock is the default, matching the button's initial UPDATE label.
    lockButton.setChecked(true);

    amountField.setText("");
    add(amountField).size(480.0f, 61.0f).colspan(5).padTop(16.0f).row();

    updateButton = App.createTextButton(getString("UPDATE"), "btn_blue", new Callback() {
      @Override
      public void call() throws Exception {
        validator.validate();

        if (validator.isFormInvalid()) {
          return;
        }

        final boolean lockAction = actionGroup.getChecked() == lockButton;
        // Parsing runs only after validation passes, so the text is non-empty and has passed the
        // numeric check.
        final long amount = Long.parseLong(amountField.getText());

        if (lockAction) {
          OutboundMessage outbound = new OutboundMessage("LOCK_STAR_BAL");
          outbound.writeLong(amount);

          App.send(outbound, new ResponseProcessor() {
            @Override
            public void process(InboundMessage in) throws Exception {
              init();
              // init reloads the balances, and the alert replaces "<%p>" in the COMPLETED text
              // with the formatted amount, e.g. 5000 rendered by formatMoney.
              UI.alert(StringUtil.replaceAll(getString("COMPLETED"), "<%p>", StringUtil.formatMoney(amount)), UI.ALERT_GENERAL);
            }
          }, true, true);
        } else {
          // Passes the balances from this layout pass; the callback reruns init once the dialog
          // calls it.
          App.showDialog(new UnlockStarBalDialog(available, locked, amount, new Callback() {
            @Override
            public void call() throws Exception {
              init();
            }
          }));
        }
      }
    });
    add(updateButton).colspan(5).size(360.0f, 61.0f).padTop(16.0f);
  }

  private static String getString(String key) {
    return App.getString("CPLAYER_SAFE_BOX." + key);
  }
}
