package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.ExclusiveDialog;

public abstract class SlotExclusiveDialog extends ExclusiveDialog {

	private Texture bgTexture;
	public SlotPanel slotPanel;

	protected SlotExclusiveDialog() {
		// The background texture is owned by this dialog and disposed in setStage when the dialog
		// leaves the stage.
		this.bgTexture = App.loadInternalTexture(getBackgroundPath(), getBackgroundExtension());
		setBackground(bgTexture);
		this.slotPanel = createSlotPanel();
	}

	@Override
	public void show(final Stage stage) {

		// A null bet-line map means the config has not been loaded. After retrieval, show runs
		// again and takes the other branch.
		if(slotPanel.getBetLineById() == null) {
			slotPanel.retrieveConfig(new Callback() {
				
				@Override
				public void call() {
					SlotExclusiveDialog.this.show(stage);					
				}
			});
		}
		else {
			// Every show fetches the promotion, then runs init, and only then actually shows the
			// dialog.
			slotPanel.retrievePromotion(new Callback() {
				@Override
				public void call() throws Exception {
					if (bgTexture == null) {
						// Shown again after a removal disposed the backgrounds: the dialog's image
						// gives way to a fresh load, and the panel, whose old actors hold its
						// disposed one, is built again from nothing.
						bgTexture = App.loadInternalTexture(getBackgroundPath(), getBackgroundExtension());
						setBackground(bgTexture);
						slotPanel.clearChildren();
					}
					slotPanel.init();
					SlotExclusiveDialog.super.show(stage);
				}
			});
		}
	}

	@Override
	protected void layoutUI(boolean rotated) throws Exception {
		slotPanel.setPosition(0, 0, Align.center);
		slotPanel.layoutUI();
		addToRoot(slotPanel, true);
	}

	public Preferences getPreferences() {
		// One preferences store per game code.
		return Gdx.app.getPreferences(getCode());
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// A null stage means the dialog was removed. The texture is nulled so a later removal does
		// not dispose it twice and a later show loads it again.
		if (stage == null) {
			slotPanel.destroyBg();
			if (bgTexture != null) {
				bgTexture.dispose();
				bgTexture = null;
			}
		}
	}

	public void addToRoot(final Actor actor, final boolean focused) {
		root.addActor(actor);
		if (!focused) {
			// Unfocused actors are decoration only and never receive touch input.
			actor.setTouchable(Touchable.disabled);
		}
	}

	protected abstract String getBackgroundExtension();

	protected abstract String getBackgroundPath();

	public abstract SlotPanel createSlotPanel();

	public String getCode() {
		return slotPanel.getCode();
	}

	@Override
	public void hide() {
		// With the chat open, the first hide only closes the chat; a second hide closes the
		// dialog.
		if(slotPanel.chatBox != null) {
			slotPanel.toggleChatBoxVisibility();
		}
		else {
			super.hide();
		}
	}
}
