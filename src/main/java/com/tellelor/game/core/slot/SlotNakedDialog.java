/*
 * Hosts a SlotPanel that a subclass creates. Showing it is an asynchronous chain: if the panel has
 * no bet-line config, the config is fetched and show is retried; otherwise promotion data is
 * fetched, the panel is initialised, and only then is the dialog really shown. layoutUI places the
 * panel and a close button. Taking the dialog off the stage disposes the panel and clears the
 * instance registered for the class.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.NakedDialog;

public abstract class SlotNakedDialog extends NakedDialog {
	public SlotPanel slotPanel;
	protected Button closeButton;

	@Override
	public void show(final Stage stage) {
		// A new panel is built on every call, including the retry, so the retry reaches the
		// promotion branch only once getBetLineById on that new panel returns non-null.
		slotPanel = createSlotPanel();
		if (slotPanel.getBetLineById() == null) {
			slotPanel.retrieveConfig(new Callback() {

				@Override
				public void call() {
					SlotNakedDialog.this.show(stage);
				}
			});
		} else {
			slotPanel.retrievePromotion(new Callback() {

				@Override
				public void call() throws Exception {
					slotPanel.init();
					// The dialog goes onto the stage only after the panel has been initialised.
					SlotNakedDialog.super.show(stage);
				}
			});
		}
	}

	@Override
	protected void layoutUI(boolean init) throws Exception {
		// Dragging the panel moves this dialog, and grabbing it brings the dialog to the front.
		App.applyDragHandler(slotPanel, this, new Runnable() {

			@Override
			public void run() {
				toFront();
			}
		}, null);

		slotPanel.setPosition(0, 0, Align.center);

		slotPanel.layoutUI();
		addToRoot(slotPanel, true);

		closeButton = App.createImageButton("ic_close",
				getCloseButtonFgColor(), getCloseButtonBg(), new Callback() {

					@Override
					public void call() {
						SlotNakedDialog.this.hide();
					}
				});
		closeButton.setSize(64, 64);
		addToRoot(closeButton, true);
	}

	public Preferences getPreferences() {
		// The preferences are keyed by the panel's game code, so each game keeps its own store;
		// slotPanel must already exist.
		return Gdx.app.getPreferences(getCode());
	}

	protected String getCloseButtonBg() {
		return "btn_circle_glass";
	}
	
	protected int getCloseButtonFgColor() {
		return -1;
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// A null stage means the dialog was removed, so the panel is disposed and the class's
		// instance slot is cleared, and the next show starts fresh.
		if (stage == null) {
			if (slotPanel instanceof Disposable) {
				((Disposable) slotPanel).dispose();
			}
			setInstance(getClass(), null);
		}
	}
	
	public void addToRoot(Actor actor, boolean touchable) {
		addActor(actor);
		// Actors added with touchable false receive no touches, so they never block the controls
		// beneath them.
		if (!touchable) {
			actor.setTouchable(Touchable.disabled);
		}
	}

	public String getCode() {
		return slotPanel.getCode();
	}
	
	public abstract SlotPanel createSlotPanel();
}
