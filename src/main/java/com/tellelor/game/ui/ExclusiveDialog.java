/*
 * A full-screen dialog base that slides in from the right and, once in place, hides every other
 * visible top-level actor except floating accordions and naked dialogs, showing them again when it
 * slides out. show() records the actors to hide, lays itself out through resize(true) and brings
 * the floating widgets back on top; resize() places the background and header buttons and has the
 * subclass rebuild root through layoutUI. hide() restores the recorded actors before the
 * slide-out, then detaches the dialog.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.MenuCallback;
import com.tellelor.game.place.FloatAccordion;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Exclusive dialog is exclusively accessible dialog will disable all other UI actions
 * when it displays.
 */
public abstract class ExclusiveDialog
	extends Group
	implements AppResizeAware {

	private Image bgImage;
	/**
	 * Actors this dialog made invisible; null when none are pending, and set to null by hide()
	 * once they are shown again.
	 */
	private LinkedList<Actor> hiddenActors;
	
	protected Button exitButton;
	protected VisTable root;
	protected Button menuButton;

	public ExclusiveDialog() {
		this.root = new VisTable();
		
		this.exitButton = App.createImageButton("ic_exit", new Callback() {
			public void call() {
				ExclusiveDialog.this.hide();
			}
		});
		this.exitButton.setSize(64, 64);

		this.menuButton = App.createImageButton("ic_setting", new MenuCallback());
		this.menuButton.setSize(64, 64);

		this.addActor(root);
		this.addActor(exitButton);
		this.addActor(menuButton);
	}

	/**
	 * initMode true adds the background image, created only once, at child index 0 so it is drawn
	 * behind the table and buttons; in portrait it is turned 90 degrees.
	 */
	public void resize(boolean initMode) {
		this.setSize(App.clientWidth, App.clientHeight);
		this.setPosition(App.clientHW, App.clientHH, Align.center);
		
		if (initMode) {
			if (bgImage == null) {
				bgImage = new Image(App.instance.bgTexture);
				bgImage.setOrigin(Align.center);
			}
			this.addActorAt(0, bgImage);
		}
		
		this.bgImage.setRotation(App.landscapeMode? 0 : 90);
		this.bgImage.setPosition(App.clientHW, App.clientHH, Align.center);

		this.exitButton.setPosition(52, App.clientHeight -44, Align.center);
		this.menuButton.setPosition(App.clientWidth -52, App.clientHeight -44, Align.center);

		// The table is emptied before every layout so layoutUI builds it from scratch; a failure
		// there goes to App.handleException and the table is still packed and centered.
		this.root.clearChildren();
		
		try {
			layoutUI(initMode);
		} catch (Exception ex) {
			App.handleException(ex);
		}	
		
		packUI();
		this.root.setPosition(App.clientHW, App.clientHH, Align.center);
	}
	
	protected void setBackground(Texture texture) {
		// An image resize(true) already added would stay on top of the new one.
		if (this.bgImage != null)
			this.bgImage.remove();
		this.bgImage = new Image(texture);
		this.bgImage.setOrigin(Align.center);
		this.addActorAt(0, bgImage);
		this.bgImage.setPosition(App.clientHW, App.clientHH, Align.center);
	}
	
	protected void packUI() {
		this.root.pack();
	}

	abstract protected void layoutUI(boolean initMode) throws Exception;

	public void hide() {
		if (this.hiddenActors != null) {
			for (Actor candidate: hiddenActors)
				candidate.setVisible(true);
			this.hiddenActors = null;
		}
		// Slides out to the right over half a second, then removes itself from its parent.
		this.addAction(Actions.sequence(Actions.moveTo(App.clientWidth, 0, 0.5f, Interpolation.sineIn), Actions.removeActor()));
	}
	
	public void show(Stage stage) throws Exception {
		//recover previous removed actors due to hiding another exclusive dialog
		//this is required to make sure the hiding action is done properly
		if (this.hiddenActors != null) {
			for (Actor candidate: hiddenActors)
				candidate.setVisible(true);
		}
		
		//disable other actors from interacting user
		this.hiddenActors = new LinkedList<Actor>();
		// Collected before this dialog joins the stage, so the dialog never hides itself; floating
		// accordions and naked dialogs stay usable.
		for (Actor candidate: stage.getRoot().getChildren()) {
			if (candidate.isVisible() && !FloatAccordion.instanceByClass.containsValue(candidate) && !NakedDialog.instanceByClass.containsValue(candidate))
				hiddenActors.add(candidate);
		}

		this.resize(true);
		
		stage.addActor(this);
		
		//move float actors to top
		for (FloatAccordion candidate: FloatAccordion.instanceByClass.values())
			candidate.toFront();

		//move float actors to top
		for (NakedDialog candidate: new ArrayList<NakedDialog>(NakedDialog.instanceByClass.values()))
			candidate.toFront();

		UI.showProgressBar(0);
		
		// Starts at the right edge and slides to 0 in half a second; only then are the recorded
		// actors hidden and the progress bar removed, so the screen beneath stays visible during
		// the slide.
		this.addAction(Actions.sequence(
				Actions.sequence(
				Actions.moveTo(App.clientWidth, 0),
				Actions.moveTo(0, 0, 0.5f, Interpolation.sineIn),
				Actions.run(new Runnable() {
					public void run() {
						if (hiddenActors != null) {
							for (Actor candidate: hiddenActors)
								candidate.setVisible(false);
						}
						UI.hideProgressBar();
					}
				}))));		
	}
	
	/**
	 * Default header button foreground as packed RGBA8888 bits; subclasses may override this and
	 * the background drawable name below.
	 */
	protected int getHeaderButtonFgColor() {
		return Color.WHITE.toIntBits();
	}
	
	protected String getHeaderButtonBg() {
		return "btn_circle_glass";
	}
	
	/**
	 * text is a key resolved through App.getString, shown centered in the screen-title style.
	 */
	public Label createTitleLabel(String text) {
		VisLabel titleLabel = new VisLabel(App.getString(text), "screen-title");
		titleLabel.setAlignment(Align.center);
		return titleLabel;
	}
}
