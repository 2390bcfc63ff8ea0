/*
 * Asks the player how much to buy in at a table and whether to buy in automatically, and returns
 * both in a Result. The constructor builds every panel (zone name and bet amount, the player's
 * avatar, name and balance in the chosen currency, the slider with hold-to-repeat plus and minus
 * buttons, and the auto check box), then restores the last amount and check-box state from the
 * "buyin" preferences. createUI arranges those panels, and OK writes the current choice back to
 * the preferences before calling the callback, so the next dialog opens where this one left off.
 * Every change to the slider ends in valueChanged, which rewrites the amount text.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.kotcrab.vis.ui.widget.VisTable;

public class BuyInDialog extends AppDialog {
	/**
	 * Gets the amount and auto flag when OK is pressed; it may be null.
	 */
	private final ArgCallback<Result> callback;
	
	private VisLabel amountLabel;
	private VisCheckBox autoCheckBox;
	private VisSlider amountSlider;
	private Table profilePanel, zonePanel;
	
	/**
	 * Selects the chip or star balance and wording; any value other than App.CURRENCY_CHIP is
	 * treated as stars.
	 */
	private byte currency;
	private Table sliderTable;
	
	public BuyInDialog(String title, byte currency, int defaultAmount, long minAmount, long maxAmount, ArgCallback<Result> callback) {
		// The dialog title is always the BUY_IN string; the title argument is shown in the zone
		// panel instead.
		super(App.getString("BUY_IN").toUpperCase(), true, true, true);
		
		getContentTable().pad(20).padTop(0).defaults().space(12);
		getButtonsTable().pad(20).padTop(0).defaults().space(20);
		
		this.callback = callback;
		this.currency  = currency;
		
		VisImageButton plusButton = App.createCirclePurpleButton("ic_plus", 0xb8b4d0ff, null);
		VisImageButton minusButton = App.createCirclePurpleButton("ic_minus", 0xb8b4d0ff, null);
		applyRepeatButton(plusButton, new Runnable() {
			public void run() {
				increase(1);
			}
		});
		applyRepeatButton(minusButton, new Runnable() {
			public void run() {
				increase(-1);
			}
		});
		
		// defaultAmount becomes the slider's step size, so buy-ins change in steps of it; the same
		// number is shown as the zone's bet amount and on the table icon.
		amountSlider = new VisSlider(minAmount, maxAmount, defaultAmount, false);
		amountSlider.addListener(new InputListener() {
			// Returning true claims the touch, so drag and release also refresh the label.
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				valueChanged();
				return true;
			}

			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				valueChanged();
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				valueChanged();
			}
		});
		autoCheckBox = new VisCheckBox(App.getString("BUY_IN.AUTO_BUY_IN"));
		
		amountLabel = new VisLabel("", "m-b-small");
		amountLabel.setAlignment(Align.center);
		
		// SLIDER
		sliderTable = new VisTable();
		sliderTable.defaults().space(5);
		sliderTable.add(minusButton);
		sliderTable.add(amountSlider).growX();
		sliderTable.add(plusButton);
		
		// PROFILE
		
		CPlayer cplayer = App.getCPlayer();
		Button avatar = UI.createAvatarButton(cplayer.getId(), cplayer.getAvatar(), "player97border", 6);
		avatar.setSize(110, 110);
		avatar.setPosition(0, 0, Align.left);
		
		VisLabel fullname = new VisLabel(cplayer.getFullName(), "b-small", new Color(0xeacb3fff));
		// Named labels can be found by name in the actor tree.
		fullname.setName("cplayerFullName");
		// Only the balance for this dialog's currency is shown, and its label name follows the
		// same choice.
		long balance = currency == App.CURRENCY_CHIP ? cplayer.getChipBalance() : cplayer.getStarBalance();
		VisLabel balanceLabel = new VisLabel(StringUtil.formatMoney(balance), "b-medium");
		balanceLabel.setName(currency == App.CURRENCY_CHIP ? "cplayerChipBalance" : "cplayerStarBalance");
		balanceLabel.setAlignment(Align.center);
		balanceLabel.setSize(156, 41);
		
		// The step size equals defaultAmount, so the icon shows the step as the minimum buy-in.
		String minBuyIn = StringUtil.formatMoney((long) amountSlider.getStepSize());
		VisLabel tableIcon = new VisLabel(minBuyIn, "table-icon-buy-in");
		tableIcon.setAlignment(Align.center);
		
		Table profile = new Table();
		profile.defaults().pad(4);
		profile.add(fullname).fill().row();
		profile.add(balanceLabel).size(156, 41);
		
		profilePanel = new VisTable();
		profilePanel.defaults().space(8);
		profilePanel.add(avatar).padLeft(8);
		profilePanel.add(profile);
		profilePanel.add().width(48);
		profilePanel.add(tableIcon).size(219, 145);
		
		// ZONE
		VisLabel zoneLabel = new VisLabel(title.toUpperCase(), "b-x-large", new Color(0xfede55ff));
		VisLabel betAmtLabel = new VisLabel(StringUtil.formatMoney(defaultAmount), "b-medium");
		betAmtLabel.setAlignment(Align.center);
		
		zonePanel = new VisTable();
		zonePanel.background("textfield").padTop(20).defaults().space(20);
		zonePanel.add(zoneLabel).row();
		zonePanel.add(new VisLabel(App.getString("BUY_IN.BET_AMT"), "b-medium", new Color(0xcac2e6ff))).row();
		zonePanel.add(betAmtLabel).size(156, 41);
		
		
		// RESTORE
		Preferences prefs = getPreferences();
		
		// Restored before valueChanged so the first label shows the saved amount. The first time,
		// auto defaults to on and the amount to the maximum; the slider clamps a saved amount
		// outside this table's range.
		autoCheckBox.setChecked(prefs.getBoolean("auto", true));
		amountSlider.setValue(prefs.getLong("amount", maxAmount));
		
		valueChanged();
	}
	
	protected void createUI(Table cells){
		cells.add(zonePanel).width(224).fillY();
		
		VisTable content = new VisTable();
		content.background("textfield").pad(16).defaults().space(10);
		content.add(profilePanel).growX().row();
		content.add(sliderTable).growX().row();
		content.add(amountLabel).growX();
		
		cells.add(content);
		
		getButtonsTable().add(autoCheckBox).growX().padLeft(-60).padRight(50).left();
		
		addButton("OK", 4, new Callback() {
			@Override
			public void call() throws Exception {
				// Saves before calling back, so the choice is stored even if the callback throws.
				Preferences prefs = getPreferences();
				prefs.putLong("amount", (long) amountSlider.getValue());
				prefs.putBoolean("auto", autoCheckBox.isChecked());
				prefs.flush();
				
				if(callback != null) {
					callback.call(new Result((long) amountSlider.getValue(), autoCheckBox.isChecked()));
				}
			}
		});
		
		cells.padBottom(60);
	}
	
	/**
	 * Repeats action while button is held: once on press, then after 0.3 s, shrinking by 0.05 s
	 * per repeat to a 0.002 s floor. The press time stamp ties each scheduled repeat to its press;
	 * release zeroes it and a later press replaces it, so older chains stop.
	 */
	public void applyRepeatButton(final Button button, final Runnable action){
        button.addListener(new InputListener() {
               private float acceleration = 0.05f;
               private long touchTime;
               private int actionRepeatTime;

               private void fireAction(final long thisTouchTime){
                     action.run();

                     // Example: the fourth run waits 0.3 - 3 * 0.05 = 0.15 s before the next one.
                     float delay = 0.3f - (actionRepeatTime*acceleration);
                     if(delay < 0.002f)
                            delay = 0.002f;
                     button.addAction(Actions.sequence(Actions.delay(delay),Actions.run(new Runnable() {
                            public void run () {
                                  if(thisTouchTime == touchTime)
                                         fireAction(thisTouchTime);
                            }
                     })));
                     if(actionRepeatTime < 300)
                            actionRepeatTime++;
               }

               public boolean touchDown (InputEvent event, float x, float y, int pointer, int buttonCode){
                     touchTime = System.currentTimeMillis();
                     actionRepeatTime = 0;
                     fireAction(touchTime);
                     return true;
               }

               public void touchUp (InputEvent event, float x, float y, int pointer, int buttonCode){
                     touchTime = 0;
               }
        });
	}

	/**
	 * Moves the given number of whole steps from the nearest step. With step 1,000 and value 2,400, increase(1)
	 * gives round(2.4) + 1 = 3 steps, so 3,000, and increase(-1) gives 1,000. The slider clamps
	 * the result.
	 */
	public void increase(int steps){
		float val = amountSlider.getValue();
		float st = amountSlider.getStepSize();
		// The product is cast to long and back to float, dropping any fraction before the slider
		// clamps it.
		float total = (long) ((Math.round(val / st) + steps) * st);
		
		amountSlider.setValue(total);
		
		valueChanged();
	}

	public void valueChanged(){
		// This local shadows the field and holds the key CHIP or STAR, used to look up the
		// currency's display name.
		String currency = (this.currency == App.CURRENCY_CHIP ? "CHIP" : "STAR");
		String betString = App.getString("BUY_IN.BET_AMT_LABEL");
		// Puts the currency name into the $currency$ placeholder of the localized template.
		betString = StringUtil.replaceAll(betString, "$currency$", App.getString(currency));
		
		// The bracketed parts are libGDX colour markup, which takes effect only when markup is
		// enabled on the font: the amount is drawn in colour EACB3D and [] restores the previous
		// colour.
		amountLabel.setText(betString + " [#EACB3Dff]" + StringUtil.formatMoney((long) amountSlider.getValue()) + "[] ");
	}
	
	public static BuyInDialog prompt(String title, byte currency, int defaultAmount, long minAmount, long maxAmount, ArgCallback<Result> callback) {
		BuyInDialog dlg = new BuyInDialog(title, currency, defaultAmount, minAmount, maxAmount, callback);
		App.showDialog(dlg);
		return dlg;
	}
	
	private Preferences getPreferences() {
		// Every buy-in dialog shares this one preferences file, so the saved amount and flag are
		// the same for all tables and both currencies.
		return Gdx.app.getPreferences("buyin");
	}
	
	/**
	 * Value handed to the callback: the chosen buy-in amount and whether auto buy-in was checked.
	 */
	public static class Result {
		public long amount;
		public boolean auto;
		
		public Result(long amount, boolean auto) {
			this.amount = amount;
			this.auto = auto;
		}
	}
}
