/*
 * Builds the login screen: a panel centred at the bottom holding name and password fields, a
 * remember-me box, login and register buttons and any Google or Facebook sign-in, with the logo
 * above it and a build label in the corner. createUI reads the saved credentials and creates the
 * fields, so it must run before layoutUI. layoutUI rebuilds the panel's rows on every call. The
 * login button saves or clears the stored credentials before passing the entered name and password
 * to LoginCallback. destroyUI frees the logo texture that createUI loads.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.LoginCallback;
import com.tellelor.game.callback.ResetPasswordCallback;
import com.tellelor.game.ui.ChatBox;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class Gate extends Place {
	protected VisTable loginPanel = new VisTable();
	protected Texture logoTexture;
	protected VisImage logo;
	protected VisLabel buildNumberLabel;

	protected VisValidatableTextField loginNameField;
	protected VisTextField passwordField;
	protected VisCheckBox rememberMeCheck;

	/**
	 * Gap in pixels below the panel and between the panel and the logo; after packing, the panel's
	 * padding and cell spacing are set to 1.5 times this value.
	 */
	private float spacing = 12;

	public Gate(Place parent) {
		super("Gate", parent);
	}

	@Override
	public byte getChatChannel() {
		return ChatBox.CHANNEL_WORLD;
	}

	private FormValidator validator;

	@Override
	public void createUI() throws Exception {
		super.createUI();
		validator = new FormValidator(null);
		logoTexture = App.loadInternalTexture("logo");

		Preferences pref = Gdx.app.getPreferences("login");
		String nickName = "";
		String password = "";
		// If decrypting either stored value throws, both fields end up empty. A failure on the
		// name means the password is never read. A failure on the password leaves it at its empty
		// default, and the catch clears the name.
		try {
			if(pref.contains("nickName"))
				nickName = App.instance.getCrypto().decrypt(pref.getString("nickName"));
			if(pref.contains("password"))
				password = App.instance.getCrypto().decrypt(pref.getString("password"));
		} catch (Exception e) {
			nickName = "";
		}
		// When no choice has been stored yet, the box starts checked.
		boolean rememberMe = pref.getBoolean("rememberMe", true);

		loginNameField = new VisValidatableTextField(nickName);
		loginNameField.setMessageText(App.getString("LOGIN_NAME"));

		passwordField = new VisTextField(password);
		passwordField.setMessageText(App.getString("PASSWORD"));
		passwordField.setPasswordCharacter('*');
		passwordField.setPasswordMode(true);

		rememberMeCheck = new VisCheckBox(App.getString("REMEMBER_ME"));
		rememberMeCheck.setChecked(rememberMe);

		// Only the login name is checked before login, so an empty password passes validation.
		validator.notEmpty(loginNameField, App.getString("REQUIRED"));

		buildNumberLabel = new VisLabel("build: " + App.buildNumber, "small");
		buildNumberLabel.setColor(new Color(0x403D52FF));

		logo = new VisImage(logoTexture);

		ui.addActor(logo);
		ui.addActor(buildNumberLabel);
		ui.addActor(loginPanel);

		// The gate screen removes the exit, guide and im buttons and hides all accordions;
		// layoutUI removes the menu, chat and friend buttons.
		exitButton.remove();
		FloatAccordion.hideAll();
		guideButton.remove();
		imButton.remove();
	}

	@Override
	public void destroyUI() {
		super.destroyUI();

		// Setting the reference to null after disposing keeps a second destroyUI call from
		// disposing the texture twice.
		if (logoTexture != null) {
			logoTexture.dispose();
			logoTexture = null;
		}
	}

	@Override
	public void layoutUI(boolean isTransition) {
		// Each call builds the remember-me row and both buttons again, with new click callbacks
		// each time.
		Table rememberMeGroup = new VisTable();
		rememberMeCheck.getLabelCell().padLeft(8.0f).padTop(5.5f);
		rememberMeGroup.add(rememberMeCheck).align(Align.left);

		VisLabel lostPasswordLabel = new VisLabel(App.getString("LOST_PASSWORD"), "b-small");
		UI.addClickCallback(lostPasswordLabel, new ResetPasswordCallback());
		rememberMeGroup.add(lostPasswordLabel).align(Align.right).padLeft(12);

		VisTextButton loginButton = UI.createTextButton(App.getString("LOGIN").toUpperCase(), "btn_yellow", new Callback() {
			@Override
			public void call() throws Exception {
				validator.validate();
				if (validator.isFormInvalid())
					return;

				// Credentials are stored encrypted only while the box is checked, and unchecking
				// it removes them. flush runs before LoginCallback, so the stored choice is saved
				// even if the login call throws.
				Preferences pref = Gdx.app.getPreferences("login");
				if (rememberMeCheck.isChecked()) {
					pref.putString("nickName", App.instance.getCrypto().encrypt(
							loginNameField.getText()));
					pref.putString("password", App.instance.getCrypto().encrypt(
							passwordField.getText()));
					pref.putBoolean("rememberMe", true);
				} else {
					pref.remove("nickName");
					pref.remove("password");
					pref.putBoolean("rememberMe", false);
				}
				pref.flush();
				new LoginCallback(loginNameField.getText(), passwordField.getText(), rememberMeCheck.isChecked()).call();
			}
		});

		VisTextButton regButton = UI.createTextButton(App.getString("REGISTER").toUpperCase(), "btn_purple", new Callback() {
			@Override
			public void call() {
				// If the helper is null, connectivity is not checked and the registration dialog
				// opens at once.
				if (App.instance.getConnectivityHelper() != null && !App.instance.getConnectivityHelper().isNetworkConnected()) {
					App.notifyNetworkUnreached();
					return;
				}

				App.showDialog(new RegistrationDialog());
			}
		});

		// Clearing first lets layoutUI run more than once without stacking duplicate rows.
		loginPanel.clearChildren();
		loginPanel.setWidth(350);
		loginPanel.pad(12).defaults().space(12);
		loginPanel.add(loginNameField).growX().row();
		loginPanel.add(passwordField).growX().row();
		loginPanel.add(rememberMeGroup).growX().row();
		loginPanel.add(loginButton).growX().row();
		loginPanel.add(regButton).growX().row();
		// The Google and Facebook sign-ins are offered only where the app has them.
		VisTable signInGroup = new VisTable();
		// uniformX makes both sign-in buttons the same width when both are present.
		signInGroup.defaults().space(12).uniformX();
		if (App.instance.getGoogleAuthenticator() != null) {
			signInGroup.add(UI.createTextButton(App.getString("LOGIN_GOOGLE"), "btn_google", new Callback() {
				@Override
				public void call() {
					App.instance.loginByGoogle();
				}
			})).growX();
		}
		if (App.instance.getFacebookAuthenticator() != null) {
			signInGroup.add(UI.createTextButton(App.getString("LOGIN_FACEBOOK"), "btn_facebook", new Callback() {
				@Override
				public void call() {
					App.instance.loginByFacebook();
				}
			})).growX();
		}
		// The row is added only when at least one authenticator is available.
		if (signInGroup.hasChildren())
			loginPanel.add(signInGroup).growX().row();
		loginPanel.pack();
		// Places the panel's bottom-centre point at x = App.clientHW, with its lower edge spacing
		// (12) pixels above the bottom.
		loginPanel.setPosition(App.clientHW, spacing, Align.bottom);
		loginPanel.pad(1.5f * spacing).defaults().space(1.5f * spacing);

		// The logo's bottom-centre point sits over the panel's horizontal centre, spacing pixels
		// above its top. For example, a panel at y 12 that is 300 high puts the logo's base at y
		// 324.
		logo.setPosition(loginPanel.getX() + loginPanel.getWidth() / 2, loginPanel.getY() + loginPanel.getHeight() + spacing, Align.bottom);

		menuButton.remove();
		chatButton.remove();
		friendButton.remove();
		// The label's lower-left corner sits 180 pixels left of the right edge, at the same height
		// as the panel's bottom.
		buildNumberLabel.setPosition(App.clientWidth - 180, spacing, Align.bottomLeft);
	}

	@Override
	public String getHeadLineChannel() {
		return null;
	}
}
