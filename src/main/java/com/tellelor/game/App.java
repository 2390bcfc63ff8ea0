/*
 * Abstract libGDX application base that holds the global stage, asset manager, websocket client,
 * player, dictionary and renderers, and shares them through the static instance. create queues the
 * UI atlas and loads settings, app data and the locale. The stage is built on the first resize
 * call, and render returns early until it exists. Once the atlas finishes loading, render installs
 * the VisUI skin and opens the Gate place. Each login path closes the old socket, opens a new one
 * and sends a LOGIN_EX message. On success, onLoginSuccess reads the account flags, requests the
 * profile, activates the device and opens the Lobby. Platform work such as HTTP loading, crypto,
 * formatting and socket creation is left to subclasses, through abstract methods or hooks that
 * return null by default.
 */
package com.tellelor.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tellelor.dic.Dic;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.BuyAvatarCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangePasswordCallback;
import com.tellelor.game.callback.ChangeUserNameCallback;
import com.tellelor.game.callback.FeedbackCallback;
import com.tellelor.game.callback.IMCallback;
import com.tellelor.game.callback.MenuCallback;
import com.tellelor.game.callback.ShowLuckyWheelCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.callback.ShowTopRichCallback;
import com.tellelor.game.core.Chip;
import com.tellelor.game.network.AbstractWebSocketClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.FloatAccordion;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.IM;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.MiniGameContainer;
import com.tellelor.game.place.Place;
import com.tellelor.game.place.RefineProfileDialog;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.AppResizeAware;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.TextureCache;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.Crypto;
import com.tellelor.util.StreamUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Static helpers reach the running app through instance, which create sets and dispose clears back
 * to null.
 */
public abstract class App extends ApplicationAdapter {
	/**
	 * The first entry is the fallback locale when no valid locale is saved; each code maps to a
	 * file locales/<code>.txt.
	 */
	public static String[] supportedLocales = {"vi"};
	/**
	 * Recomputed by every resize: true when the screen is wider than it is tall, false otherwise,
	 * including square screens.
	 */
	public static boolean landscapeMode = true;

	/**
	 * Left at its default of 0, so the chip and star currency codes are 0 and 1.
	 */
	public static int CURRENCY_CHIP;
	public static int CURRENCY_STAR = 1;

	/**
	 * Bounds of the virtual client size in stage units. In landscape the width is kept within
	 * minW..maxW and the height within minH..maxH; in portrait the two roles are swapped.
	 */
	public static float minW = 1200, minH = 800, maxW = 1920, maxH = 960;
	/**
	 * All are set by resize. clientHW and clientHH are the rounded halves, and the popup limits
	 * are the client size minus 64.
	 */
	public static int clientWidth, clientHeight, clientHW, clientHH, popupMaxWidth, popupMaxHeight;
	/**
	 * The screen size last handled by resize. It lets resize skip repeated sizes and, with
	 * lastLayoutHeight, gives the keyboard height. dispose zeroes it so that the next resize is
	 * not skipped.
	 */
	public static int lastStageWidth, lastStageHeight;
	// clientSize/screenSize
	public static float clientScale;

	public static App instance;
	/**
	 * Quick phrases rebuilt by changeLocale from the dictionary's QUOTE.n entries.
	 */
	public LinkedList<String> quotes = new LinkedList<>();
	public String imei;
	/**
	 * Replaced on every login: closeWsClient shuts the old client, then createWebSocketClient
	 * supplies the new one.
	 */
	public AbstractWebSocketClient ws;
	public Stage stage;
	public AssetManager am;
	// player
	public CPlayer cPlayer;
	// locale
	public Dic dic;
	public String locale;
	/**
	 * The hide flags below are overwritten from the login reply in onLoginSuccess.
	 */
	public boolean hideNonIAPRechargeMethod = false;
	public boolean hideCardGame = false;
	public boolean hideSensitiveFunction = false;
	public boolean hideBuyChip = false;
	public boolean hideWithdrawIga = false;
	public boolean hideWithdrawEth = false;
	public boolean hideWithdrawSc = false;

	public boolean hideRechargeIga = false;
	public boolean hideRechargeEth = false;
	public boolean hideRechargeSc = false;

	public boolean hideMerchantButton = false;
	// command translator
	public CommandTranslator commandTranslator;

	public TextureCache tc;
	// Cho FBO
	public TextureRegion fboRegion;
	/**
	 * Rebuilt at full screen size by each resize with a non-zero size, and disposed in dispose.
	 */
	public FrameBuffer fbo;

	// global texture
	public Texture bgTexture;
	/**
	 * Shared by beginShape and endShape so that shapes can be drawn in the middle of a batch.
	 */
	public ShapeRenderer sr;

	/**
	 * Sent as the last field of every LOGIN_EX message.
	 */
	public static String buildNumber;

	private boolean disposed = false;

	/**
	 * Becomes true once render has finished setting up the UI skin, so that setup runs a single
	 * time.
	 */
	boolean loaded = false;

	/**
	 * The visible view height reported by onViewLayoutChange. When the on-screen keyboard covers
	 * part of the view it is lower than lastStageHeight, and the difference gives the keyboard
	 * height.
	 */
	private float lastLayoutHeight = 0;
	private int orientation = 0;
	/**
	 * An insertion-ordered map whose removeEldestEntry drops the oldest entry once the size
	 * exceeds 100, so at most 100 invitation timestamps are kept. Putting an existing key again
	 * keeps its original position.
	 */
	private HashMap<Long, Long> invitationTimeByPlayerId = new LinkedHashMap<Long, Long>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
			return size() > 100;
		}
	};

	/**
	 * Seconds that must pass before the same player can be invited again.
	 */
	private int inviteWaitTime = 30;

	public BackgroundMusicManager backgroundMusic;

	/**
	 * MODE_VIEW keeps its default of 0. These modes are passed to Lobby.navigate.
	 */
	public static byte MODE_PLAY = 1, MODE_VIEW;

	public static int TABLE_TYPE_NORMAL, TABLE_TYPE_RESERVED = 1, TABLE_TYPE_PUBLIC = 2;

	/**
	 * These are filled from the get_app_data.jsp reply and stay null until it arrives.
	 */
	public String policyString;
	public String fanPageUrl;
	public String hotLineNumber;
	public String resetPasswordCondition;
	public String resetPasswordStep;
	public String telegramBotLink;

	/**
	 * Compares the platform name with each constant, so a null platform (the default) falls
	 * through to the last code.
	 */
	public String getProvider() {
		return "android".equals(getPlatform()) ? "PS_MON79"
				: "desktop".equals(getPlatform()) ? "PC_MON79" : "html".equals(getPlatform()) ? "HTML_MON79" : "AS_MON79";
	}

	public String getServerURL() {
		return (isServerUseSSL() ? "wss" : "ws") + "://" + getServerHost() + "/ws/gameServer";
	}

	public String getServerHttpURL() {
		return "https://" + getServerDomain();
	}

	/**
	 * Defaults to the domain. The same host is used to build the CDN fallback in onLoginSuccess.
	 */
	public String getServerHost() {
		return getServerDomain();
	}

	public boolean isServerUseSSL() {
		return true;
	}

	public String getServerDomain() {
		return "game-server.example";
	}

	public String getUserAgent() {
		return getApplicationCode() + " gdx websocket " + getPlatform();
	}

	/**
	 * Sent first in every LOGIN_EX message and used in the user agent.
	 */
	public String getApplicationCode() {
		return "mon86-4.9.0";
	}

	/**
	 * Returns null by default; subclasses return the platform name that create, getProvider and
	 * notifyNetworkUnreached compare against.
	 */
	public String getPlatform() {
		return null;
	}

	public SoundManager sound;

	/**
	 * instance is set first so that static helpers work during setup. The atlas is only queued
	 * here and finished in render, and the stage does not exist until the first resize.
	 */
	@Override
	public void create() {
		// instance
		instance = this;
		// contents
		am = new AssetManager();
		// Loads asynchronously; render polls am.update until it finishes.
		am.load("skin/ui.atlas", TextureAtlas.class);
		// Texture
		bgTexture = loadInternalTexture("bg", "jpg");
		// player
		cPlayer = new CPlayer();
		sr = new ShapeRenderer();
		// create sound Manager;
		sound = new SoundManager();

		// The field holds the saved orientation too, so that setOrientation compares with it.
		orientation = Gdx.app.getPreferences("setting").getInteger("orientation", 0);
		// Platforms without an orientation helper skip applying the saved value.
		if (getOrientationHelper() != null) {
			getOrientationHelper().setOrientation(orientation);
		}
		// load command translator
		try {
			// The app exits if the command table cannot be loaded.
			commandTranslator = new CommandTranslator("CommandCode.txt");
		} catch (Exception e) {
			e.printStackTrace();
			Gdx.app.exit();
		}
		try {

			System.out.println(this.getServerHttpURL() + "/get_app_data.jsp");
			// loadUrl is supplied by the subclass. The reply text is parsed as a Dic, and the
			// policy and contact fields stay null if the request fails or has not yet answered.
			loadUrl(this.getServerHttpURL() + "/get_app_data.jsp", new ArgCallback<String>() {
				@Override
				public void call(String arg) throws Exception {
					final Dic d = new Dic(new StringReader(arg));
					policyString = d.getString("TermOfUse");
					fanPageUrl = d.getString("FanPage");
					hotLineNumber = d.getString("HotLine");
					resetPasswordCondition = d.getString("ResetPasswordCondition");
					telegramBotLink = d.getString("TelegramBotLink");
					resetPasswordStep = d.getString("ResetPasswordStep");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No music manager is created on iOS or HTML, so code that plays music must check for
		// null.
		if (!("ios".equals(getPlatform()) || "html".equals(getPlatform())))
			backgroundMusic = new BackgroundMusicManager();
		// get locale from saved setting
		String locale = Gdx.app.getPreferences("setting").getString("locale", null);
		if (locale != null) {
			boolean exist = false;
			for (String l : supportedLocales) {
				if (l.equals(locale)) {
					exist = true;
					break;
				}
			}
			if (!exist)
				locale = null;
		}
		// apply saved locale, or the default one
		changeLocale(locale != null ? locale : supportedLocales[0]);
	}

	/**
	 * Lets the user drag root by dragging dragHandler. touchDown records the stage-space touch
	 * point and root's position, and each drag moves root by the stage-space offset from that
	 * point. For example, with root at (100,50) and a touch at (300,400) dragged to (320,390),
	 * root moves to (120,40). dragStarted runs on any button press, and dragMoved runs after each
	 * move.
	 */
	public static void applyDragHandler(Actor dragHandler, final Actor root, final Runnable dragStarted, final Runnable dragMoved) {
		dragHandler.addListener(new InputListener() {
			Vector2 touchPoint, windowPoint;

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// left button
				if (button == Input.Buttons.LEFT) {
					// Stage coordinates are used because dragHandler moves along with root, so its
					// local coordinates would shift under the pointer.
					this.touchPoint = dragHandler.localToStageCoordinates(new Vector2(x, y));
					// get window points
					windowPoint = new Vector2(root.getX(), root.getY());
				}

				if (dragStarted != null) {
					dragStarted.run();
				}

				// Returning true is what makes scene2d deliver touchDragged to this listener, so only
				// the left button, which set the points above, returns it.
				return button == Input.Buttons.LEFT;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				Vector2 dragPoint = dragHandler.localToStageCoordinates(new Vector2(x, y));
				root.setPosition(windowPoint.x + (dragPoint.x - this.touchPoint.x),
						windowPoint.y + (dragPoint.y - this.touchPoint.y));

				if (dragMoved != null) {
					dragMoved.run();
				}
			}
		});
	}

	/**
	 * The name is looked up as a skin drawable, with no tint; -1 is the no-tint value in every
	 * overload.
	 */
	public static VisImageButton createImageButton(String styleName, Callback cb) {
		return createImageButton(VisUI.getSkin(), styleName, -1, cb);
	}

	public static VisImageButton createImageButton(String drawableName, int tint, String upName, Callback cb) {
		return createImageButton(VisUI.getSkin(), drawableName, tint, upName, cb);
	}

	public static VisImageButton createImageButton(Skin skin, String drawableName, int tint, String upName,
			Callback cb) {
		return createImageButton(skin.getDrawable(drawableName), tint, skin.getDrawable(upName), cb);
	}

	/**
	 * tint is an RGBA8888 int read by Color(int). Only region and nine-patch drawables are tinted;
	 * any other kind is used as given. The button is sized from the up background, not from the
	 * image.
	 */
	public static VisImageButton createImageButton(Drawable image, int tint, Drawable up, Callback cb) {
		if (tint != -1) {
			if (image instanceof TextureRegionDrawable)
				image = ((TextureRegionDrawable) image).tint(new Color(tint));
			else if (image instanceof NinePatchDrawable)
				image = ((NinePatchDrawable) image).tint(new Color(tint));
		}
		final VisImageButton button = new VisImageButton(image);
		button.getStyle().up = up;
		button.setSize(up.getMinWidth(), up.getMinHeight());

		addClickCallback(button, cb);
		return button;
	}

	public static VisTextButton createTextButton(String text, String style, final Callback cb) {
		return UI.createTextButton(text, style, cb);
	}

	public static VisImageButton createImageButton(Skin skin, String drawableName, int tint, Callback cb) {
		return createImageButton(skin.getDrawable(drawableName), tint, cb);
	}

	/**
	 * Has no separate background, so the button takes the image's minimum size.
	 */
	public static VisImageButton createImageButton(Drawable image, int tint, Callback cb) {
		if (tint != -1) {
			if (image instanceof TextureRegionDrawable)
				image = ((TextureRegionDrawable) image).tint(new Color(tint));
			else if (image instanceof NinePatchDrawable)
				image = ((NinePatchDrawable) image).tint(new Color(tint));
		}
		final VisImageButton button = new VisImageButton(image);
		button.setSize(image.getMinWidth(), image.getMinHeight());

		addClickCallback(button, cb);
		return button;
	}

	public static void addClickCallback(final Actor button, final Callback cb) {
		UI.addClickCallback(button, cb);
	}

	/**
	 * Releases GL resources, the socket, the renderers and VisUI, then clears the statics. Zeroing
	 * lastStageWidth and lastStageHeight means a later resize to the same size is not skipped.
	 */
	@Override
	public void dispose() {
		// fbo
		if (fbo != null)
			fbo.dispose();
		// stage
		if (stage != null) {
			stage.dispose();
			// Setting stage to null makes render and hideKeyboard return early from now on.
			stage = null;
		}
		if (bgTexture != null) {
			bgTexture.dispose();
			bgTexture = null;
		}
		// server connection
		closeWsClient();
		// dispose texture cache
		if (tc != null)
			tc.dispose();
		if (sr != null)
			sr.dispose();
		// dispose sound mananger
		if (sound != null)
			sound.dispose();
		// dispose VisUI
		if (VisUI.isLoaded()) {
			VisUI.dispose();
		}
		if (backgroundMusic != null)
			backgroundMusic.dispose();

		am = null;
		instance = null;
		cPlayer = null;
		lastStageWidth = lastStageHeight = 0;
	}

	/**
	 * Progress bars are hidden first so that none stays on screen for requests on the closed
	 * socket. The ws field keeps the old client until a login replaces it.
	 */
	public void closeWsClient() {
		// hide progress bar
		UI.hideAllProgressBar();
		if (ws != null) {
			ws.pause();
			ws.close();
		}
	}

	public static void playBackgroundMusic() {
		// iOS and HTML have no music manager (see create).
		if (App.instance != null && App.instance.backgroundMusic != null)
			App.instance.backgroundMusic.playSound();
	}

	/**
	 * Does nothing until resize has created the stage.
	 */
	@Override
	public void render() {
		if (stage == null) {
			return;
		}

		// load VisUI
		if (!loaded && am.update()) {
			TextureAtlas atlas = am.get("skin/ui.atlas", TextureAtlas.class);
			// load into VisUI
			VisUI.load(new VHSkin(atlas));
			// Must follow VisUI.load, because getAtlas reads the atlas from the VisUI skin.
			Chip.init(getAtlas());
			// close progress bar and open login place
			UI.hideProgressBar();
			new Gate(null).open("fade", null, false);
			playBackgroundMusic();
			loaded = true;
		}
		float delta = Gdx.graphics.getDeltaTime();
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		stage.act(delta);
		stage.draw();
	}

	public void hideKeyboard() {
		if (stage == null)
			return;
		Gdx.input.setOnscreenKeyboardVisible(false);
	}

	/**
	 * When a text field has focus and the layout height differs from the screen height, the
	 * keyboard is taken to be open and the camera shift is posted to the next frame. In every
	 * other case the camera goes back to the client centre. The stage must already exist.
	 */
	public synchronized void updateKeyboardFocusPosition() {
		final Actor kf = stage.getKeyboardFocus();
		// move the camera so the focused text field stays above the keyboard
		if (kf != null && lastLayoutHeight != lastStageHeight && (kf instanceof VisTextField || kf instanceof TextField)) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					// The focused field is raised to a fixed offset below the centre (128
					// landscape, 160 portrait). The camera is then clamped between clientHH -
					// keyboardHeight and clientHH. With clientHH 400 and a keyboard of 300, y
					// stays within 100..400. The layout heights are screen pixels, so the keyboard's
					// height is turned into stage units first.
					int keyboardHeight = (int) ((lastStageHeight - lastLayoutHeight) * clientHeight
							/ stage.getViewport().getScreenHeight());
					float y = kf.localToStageCoordinates(new Vector2(0, 0)).y - keyboardHeight
							+ (clientHH - (landscapeMode ? 128 : 160));
					y = Math.min(Math.max(y, clientHH - keyboardHeight), clientHH);
					stage.getViewport().getCamera().position.y = y;
					stage.getViewport().getCamera().update();
				}
			});
		} else {
			stage.getViewport().getCamera().position.y = clientHH;
			stage.getViewport().getCamera().update();
		}
	}

	/**
	 * Called with the visible view size. The height is stored even before the stage exists, so
	 * that later keyboard checks can use it.
	 */
	public void onViewLayoutChange(int width, int height) {
		lastLayoutHeight = height;
		if (stage == null)
			return;
		updateKeyboardFocusPosition();
	}

	@Override
	public void resize(final int screenWidth, final int screenHeight) {
		// same size
		if (screenWidth == lastStageWidth && screenHeight == lastStageHeight)
			return;
		// frame buffer; a window with no size (minimised) keeps the one it has, since none can be
		// built at 0x0
		if (screenWidth > 0 && screenHeight > 0) {
			if (fbo != null) {
				fbo.dispose();
			}
			// An RGBA8888 buffer at full screen size, with no depth attachment.
			fbo = new FrameBuffer(Pixmap.Format.RGBA8888, screenWidth, screenHeight, false);
			fbo.getColorBufferTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
			fboRegion = new TextureRegion(fbo.getColorBufferTexture(), 0, 0, screenWidth, screenHeight);
			// Flipped on y because a frame buffer's colour texture is stored bottom-up, so the
			// region draws upright.
			fboRegion.flip(false, true);
		}
		if (stage != null) {
			// reset the camera position
			stage.getViewport().getCamera().position.y = clientHH;
			// update the camera
			stage.getViewport().getCamera().update();
			hideKeyboard();
		}

		// Captured so that resized places and actors can be told whether the orientation flipped.
		boolean prevLanscapeMode = landscapeMode;

		lastStageWidth = screenWidth;
		lastStageHeight = screenHeight;
		// Reset to the full height, so the keyboard counts as closed until the next layout change.
		lastLayoutHeight = screenHeight;
		// calculate client width height
		float ratio = minW / minH;
		// Landscape example: 2400x1080 has a ratio of about 2.22, which is at least 1.5, so the
		// height is 800 and the width is 800*2400/1080 = 1777 by integer division, within
		// 1200..1920. For 1024x768 the ratio is 1.33, so the width is 1200 and the height is
		// 1200*768/1024 = 900, within 800..960.
		if (screenWidth > screenHeight) {
			// check if screen resize is based on width (in ratio of widthMax)
			if (screenWidth * 1.0f / screenHeight >= ratio) {
				clientHeight = (int) minH;
				clientWidth = clientHeight * screenWidth / screenHeight;
				if (clientWidth < minW)
					clientWidth = (int) minW;
				else if (clientWidth > maxW)
					clientWidth = (int) maxW;
			} else {
				clientWidth = (int) minW;
				clientHeight = clientWidth * screenHeight / screenWidth;
				if (clientHeight < minH)
					clientHeight = (int) minH;
				else if (clientHeight > maxH)
					clientHeight = (int) maxH;
			}
			landscapeMode = true;

		} else {
			// check if screen resize is based on height (in ratio of widthMax)
			if (screenHeight * 1.0f / screenWidth >= ratio) {
				clientWidth = (int) minH;
				clientHeight = clientWidth * screenHeight / screenWidth;
				if (clientHeight < minW)
					clientHeight = (int) minW;
				else if (clientHeight > maxW)
					clientHeight = (int) maxW;
			} else {
				// A 0x0 size gives a NaN ratio and lands here, and this check keeps the previous
				// client size instead of dividing by zero.
				if (screenHeight > 0) {
					clientHeight = (int) minW;
					clientWidth = clientHeight * screenWidth / screenHeight;
					if (clientWidth < minH)
						clientWidth = (int) minH;
					else if (clientWidth > maxH)
						clientWidth = (int) maxH;
				}
			}

			landscapeMode = false;
		}
		clientHW = Math.round(clientWidth / 2f);
		clientHH = Math.round(clientHeight / 2f);

		popupMaxWidth = clientWidth - 64;
		popupMaxHeight = clientHeight - 64;

		// Stage units per screen pixel across the width. For example, a client width of 1777 on a
		// 2400-pixel screen gives about 0.74.
		clientScale = 1.0f * clientWidth / screenWidth;

		if (stage == null) {
			// The stage is built once, with a FitViewport of the client size. It records the actor
			// under each touch-down, keeps the socket alive on touch-up and hides the keyboard
			// shortly afterwards unless the pressed text field still has focus, and handles the
			// Android back key.
			stage = new Stage(new FitViewport(clientWidth, clientHeight)) {
				private Actor downActor;

				@Override
				public boolean touchDown(int screenX, int screenY, int pointer, int button) {
					Vector2 pos = screenToStageCoordinates(new Vector2(screenX, screenY));
					downActor = stage.hit(pos.x, pos.y, true);

					return super.touchDown(screenX, screenY, pointer, button);
				}

				@Override
				public boolean touchUp(int screenX, int screenY, int pointer, int button) {
					if (ws != null) {
						ws.keepAlive();
					}
					// The check is delayed by 0.1 s so that it runs after super.touchUp and any
					// focus change that causes.
					App.schedule(new Runnable() {
						@Override
						public void run() {
							Actor keyboardFocus = stage.getKeyboardFocus();
							// The keyboard is hidden when nothing has focus, when focus is not on
							// the actor that was pressed, or when the focused actor is not a text
							// field. Tapping a button while a field is focused therefore hides it.
							if (keyboardFocus == null || (downActor != keyboardFocus
									|| (!(keyboardFocus instanceof VisTextField) && !(keyboardFocus instanceof TextField)))) {
								hideKeyboard();
							}
							downActor = null;
						}
					}, 0.1f);

					return super.touchUp(screenX, screenY, pointer, button);
				}

				@Override
				public boolean keyUp(int keyCode) {
					try {
						// Android back key
						if (keyCode == Input.Keys.BACK && App.instance != null) {
							// The current place is closed only when UI.closeLastWindow reports
							// that no window was closed.
							if (!UI.closeLastWindow() && UI.currentPlace != null) {
								UI.currentPlace.close(null, false);
							}
						}
					} catch (Exception ex) {
						App.handleException(ex);
					}

					return super.keyUp(keyCode);
				}
			};
			// Stays visible until render finishes loading the skin.
			UI.showProgressBar(0f);
			Gdx.input.setInputProcessor(stage);
			// Catching the back key sends BACK to keyUp instead of letting the system leave the
			// app.
			Gdx.input.setCatchBackKey(true);


		} else {
			// set the app viewport for popup
			stage.getViewport().setWorldSize(clientWidth, clientHeight);
			// update layout
			stage.getViewport().update(screenWidth, screenHeight, true);

			// resize UI
			try {
				if (UI.currentPlace != null)
					UI.currentPlace.resizeUI(prevLanscapeMode != landscapeMode);
				// call resize for all AppResizeAware actors
				for (final Actor actor : stage.getRoot().getChildren()) {
					if (actor instanceof AppResizeAware) {
						((AppResizeAware) actor).resize(prevLanscapeMode != landscapeMode);
						continue;
					}
					actor.setPosition(clientHW, clientHH, Align.center);
				}
			} catch (Exception ex) {
				handleException(ex);
			}

		}
	}

	/**
	 * Returns false when the locale is already active or its file cannot be read, and true once
	 * the dictionary is loaded and the stream is closed. dic and locale are replaced before the
	 * quotes are read.
	 */
	public boolean changeLocale(String locale) {
		if (locale.equals(this.locale)) {
			return false;
		}
		// another locale, get file content
		InputStream inputStream = null;
		try {
			inputStream = Gdx.files.internal("locales/" + locale + ".txt").read();
			// create dictionary
			dic = new Dic(inputStream);
			// update current locale
			this.locale = locale;
			// The table chat's quick phrases are the locale's QUOTE.1, QUOTE.2 and so on.
			quotes.clear();
			// Reads QUOTE.1, QUOTE.2 and so on until the first empty entry. If QUOTE.1 to QUOTE.5
			// exist and QUOTE.6 is empty, five quotes are kept.
			for (int i = 1; !dic.getString("QUOTE." + i).isEmpty(); i++) {
				quotes.add(dic.getString("QUOTE." + i));
			}
			// get preferences
			Preferences prefs = Gdx.app.getPreferences("setting");
			// save new locale for late use
			if (!prefs.contains("locale") || !locale.equals(prefs.getString("locale", null))) {
				prefs.putString("locale", locale);
				prefs.flush();
			}
		} catch (final Exception ex) {
			try {
				StreamUtil.safeClose(inputStream);
			} catch (Exception closeEx) {
				closeEx.printStackTrace();
				return false;
			}
			ex.printStackTrace();
			return false;
		}
		try {
			StreamUtil.safeClose(inputStream);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Only the first id is stored; an existing deviceId is never overwritten here.
	 */
	public void markActivated(long deviceId) {
		// mark deviceId
		Preferences prefs = Gdx.app.getPreferences("setting");
		if (!prefs.contains("deviceId")) {
			prefs.putLong("deviceId", deviceId);
			prefs.flush();
		}
	}

	public abstract Crypto getCrypto();

	/**
	 * The callback receives the response body as text; create parses it as a Dic.
	 */
	public abstract void loadUrl(String url, ArgCallback<String> callback) throws Exception;

	public abstract void loadUrlToByteArray(String url, ArgCallback<byte[]> callback) throws Exception;

	public abstract void submit(Runnable runnable);

	/**
	 * Reads the login reply in a fixed order: player id, CDN, table path, path password, refine
	 * flag, then the visibility bytes. Changing the order or the count breaks decoding of every
	 * field after the change. Returns at once if the player was cleared by dispose.
	 */
	public void onLoginSuccess(final InboundMessage reader) throws Exception {
		if (cPlayer == null) {
			return;
		}
		// current player id
		cPlayer.setId(reader.readLong());
		// cdn root url
		UI.cdn = reader.readAscii();
		if (UI.cdn == null || UI.cdn.isEmpty()) {
			UI.cdn = (this.isServerUseSSL() ? "https" : "http") + "://" + this.getServerHost();

		} else if (UI.cdn.substring(0, 2).equals("//")) {
			UI.cdn = "http:" + UI.cdn;
		}
		UI.imageUrl = UI.cdn + "/com/tellelor/game/images";
		// should open a table after login
		final String currentPath = reader.readString();
		final String currentPathPassword = reader.readString();
		// should update profile after login
		final boolean refineProfile = reader.readByte() == 1;

		// hide sensitive functions
		hideSensitiveFunction = reader.readByte() == 1;

		cPlayer.setVerified(reader.readByte() == 1);
		hideCardGame = reader.readByte() == 1;
		hideBuyChip = reader.readByte() == 1;
		hideWithdrawIga = reader.readByte() == 1;
		hideWithdrawEth = reader.readByte() == 1;
		// No byte is read for this flag, so the next byte read goes to hideRechargeIga.
		hideWithdrawSc = true;
		hideRechargeIga = reader.readByte() == 1;
		hideRechargeEth = reader.readByte() == 1;
		hideRechargeSc = reader.readByte() == 1;

		hideMerchantButton = reader.readByte() == 1;


		// load current player information
		final OutboundMessage writer = new OutboundMessage("PLAYER_PROFILE");
		writer.writeLong(this.cPlayer.getId());
		writer.writeByte((byte) 0);
		writer.writeAscii("");
		// send request to server
		ws.send(writer, new ResponseProcessor() {
			@Override
			public void process(InboundMessage reader) throws Exception {
				cPlayer.setNickName(reader.readAscii());
				cPlayer.setFullName(reader.readString());
				cPlayer.setAvatar(reader.readAscii());
				cPlayer.setMale(reader.readByte() == 1);
				cPlayer.setChipBalance(reader.readLong());
				cPlayer.setStarBalance(reader.readLong());
				cPlayer.setChipHoldBalance(reader.readLong());
				cPlayer.setStarHoldBalance(reader.readLong());

				// activate deviceId
				activateDevice();
				// open lobby place
				final Lobby lobby = new Lobby(UI.currentPlace);
				lobby.open("left", new Callback() {
					@Override
					public void call() throws Exception {
						if (currentPath != null && !currentPath.isEmpty()) {
							lobby.navigate("table", currentPath, currentPathPassword, App.MODE_PLAY);
						} else if (refineProfile) {
							new RefineProfileDialog().show(stage);
						} else if (CPlayer.targetUrl != null && !CPlayer.targetUrl.isEmpty()) {
							openCustomizedURI(CPlayer.targetUrl);
							// Cleared so the target URL opens only once; the lucky-wheel flag is
							// cleared for the same reason.
							CPlayer.targetUrl = null;
						} else if (cPlayer.shouldShowLuckyWheel()) {
							new ShowLuckyWheelCallback().call();
							cPlayer.setShowLuckyWheel(false);
						}
					}
				}, false);
			}
		}, false, true);
	}

	/**
	 * A device with a stored id sends byte 1 and the id. Otherwise it sends byte 0, the provider,
	 * the IMEI and an encrypted signature. A new device stores the id that comes back. On failure
	 * the stored id is removed and the call repeats after 1 second in the first-time form, and it
	 * keeps repeating for as long as the server reports failure.
	 */
	public void activateDevice() throws Exception {
		// create message
		final OutboundMessage writer = new OutboundMessage("ACTIVATE");
		// get deviceId from preferences
		final Preferences prefs = Gdx.app.getPreferences("setting");
		final boolean activated = prefs.contains("deviceId");
		if (activated) {
			writer.writeByte((byte) 1);
			writer.writeLong(prefs.getLong("deviceId"));
		} else {
			writer.writeByte((byte) 0);
			// get provider
			writer.writeAscii(getProvider());
			// imei
			this.imei = this.imei == null ? "" : this.imei;
			writer.writeAscii(this.imei);
			// esignature
			writer.writeAscii(getCrypto().encrypt(this.imei + getCPlayer().getId()));

		}
		ws.send(writer, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage reader, boolean success) throws Exception {
				if (success && !activated) {
					markActivated(reader.readLong());
				} else if (!success) {
					// forget the stored deviceId
					Preferences prefs = Gdx.app.getPreferences("setting");
					prefs.remove("deviceId");
					prefs.flush();
					// retry
					schedule(new Callback() {
						@Override
						public void call() throws Exception {
							activateDevice();
						}
					}, 1);
				}
				// continue processing
				return success;
			}
		}, false, true);
	}

	/**
	 * Login type 0 sends the application code, locale, nickname, password, a 1 byte, the IMEI and
	 * the build number; unlike the social logins it sends no provider. A rejected login closes the
	 * socket, and an accepted one goes to onLoginSuccess.
	 */
	public void loginByNickName(final String nickName, final String password) throws Exception {
		closeWsClient();
		this.ws = createWebSocketClient(new ArgCallback<AbstractWebSocketClient>() {
			@Override
			public void call(final AbstractWebSocketClient client) throws Exception {
				final OutboundMessage om = new OutboundMessage("LOGIN_EX");
				om.writeAscii(getApplicationCode());
				om.writeAscii(locale);
				om.writeByte((byte) 0);
				om.writeAscii(nickName);
				om.writeString(password);
				om.writeByte((byte) 1);
				imei = imei == null ? "" : imei;
				om.writeAscii(imei);
				om.writeAscii(buildNumber);
				// send request
				client.send(om, new ResponseHandler() {
					@Override
					public boolean handle(InboundMessage reader, boolean success) throws Exception {
						if (!success) {
							closeWsClient();
						} else {
							onLoginSuccess(reader);
						}
						return success;
					}
				}, false, true);
			}
		});
	}

	public abstract AbstractWebSocketClient createWebSocketClient(ArgCallback<AbstractWebSocketClient> callback) throws Exception;

	/**
	 * The network is checked only when a connectivity helper exists, and nothing happens without a
	 * Google authenticator. A null id counts as a failed sign-in and logs the authenticator out.
	 */
	public void loginByGoogle() {
		if (App.instance.getConnectivityHelper() != null && !App.instance.getConnectivityHelper().isNetworkConnected()) {
			notifyNetworkUnreached();
			return;
		}

		if (getGoogleAuthenticator() == null) {
			return;
		}
		final GoogleAuthenticatorCallback callback = new GoogleAuthenticatorCallback() {
			@Override
			public void onSuccess(final String id, final String nickname, final String displayName, final String gender, final String birthday,
					final String photo, final String aboutMe, final String email, final String scope, final String token) {
				if (id == null) {
					if (getGoogleAuthenticator() != null) {
						getGoogleAuthenticator().logout();
					}
					return;
				}
				try {

					closeWsClient();
					ws = createWebSocketClient(new ArgCallback<AbstractWebSocketClient>() {
						@Override
						public void call(final AbstractWebSocketClient client) throws Exception {
							final OutboundMessage om = new OutboundMessage("LOGIN_EX");
							om.writeAscii(getApplicationCode());
							om.writeAscii(locale);
							// Type 11 is followed by the profile fields and the long-form token,
							// then login mode, provider, IMEI and build number.
							om.writeByte((byte) 11);
							// google id_token related
							om.writeAscii(id);
							om.writeString(nickname);
							om.writeString(displayName);
							om.writeAscii(gender);
							om.writeAscii(birthday);
							om.writeAscii(photo);
							om.writeString(aboutMe);
							om.writeAscii(email);
							om.writeAscii(scope);
							om.writeLongAscii(token);
							// login mode
							om.writeByte((byte) 1);
							// provider | imei
							om.writeAscii(getProvider());
							imei = imei == null ? "" : imei;
							om.writeAscii(imei);
							// versionCode
							om.writeAscii(buildNumber);
							// send request
							client.send(om, new ResponseHandler() {
								@Override
								public boolean handle(InboundMessage reader, boolean success) throws Exception {
									if (!success) {
										closeWsClient();
										if (getGoogleAuthenticator() != null) {
											getGoogleAuthenticator().logout();
										}
									} else {
										onLoginSuccess(reader);
									}
									return success;
								}
							}, false, true);
						}
					});
				} catch (final Exception ex) {
					// An error while creating the socket is shown as a connection failure.
					UI.alert(dic.getString("CONNECT_FAIL"), 0);
				}
			}
		};
		if (getGoogleAuthenticator() != null) {
			getGoogleAuthenticator().login(callback);
		}
	}

	/**
	 * The progress bar shown here is hidden in completeFacebookLogin once the authenticator
	 * returns a token.
	 */
	public void loginByFacebook() {
		if (App.instance.getConnectivityHelper() != null && !App.instance.getConnectivityHelper().isNetworkConnected()) {
			notifyNetworkUnreached();
			return;
		}

		if (getFacebookAuthenticator() == null) {
			return;
		}

		UI.showProgressBar(0f);

		final FacebookAuthenticatorCallback callback = new FacebookAuthenticatorCallback() {
			@Override
			public void onSuccess(String accessToken) {
				try {
					completeFacebookLogin(accessToken);
				} catch (final Exception ex) {
					UI.alert(dic.getString("CONNECT_FAIL") + ": " + ex, 0);
				}
			}
		};

		if (getFacebookAuthenticator() != null) {
			getFacebookAuthenticator().login(callback);
		}
	}

	private void completeFacebookLogin(final String token) throws Exception {
		// hide progress bar
		UI.hideProgressBar();
		// A missing or empty token logs the authenticator out and stops the login.
		if (token == null || token.isEmpty()) {
			if (getFacebookAuthenticator() != null) {
				getFacebookAuthenticator().logout();
			}
			return;
		}
		closeWsClient();
		this.ws = this.createWebSocketClient(new ArgCallback<AbstractWebSocketClient>() {
			@Override
			public void call(final AbstractWebSocketClient client) throws Exception {
				final OutboundMessage om = new OutboundMessage("LOGIN_EX");
				om.writeAscii(getApplicationCode());
				om.writeAscii(locale);
				// Type 12 carries only the long-form token before the common login-mode, provider,
				// IMEI and build fields.
				om.writeByte((byte) 12);
				// fb token(encoded as string)
				om.writeLongAscii(token);
				// login mode
				om.writeByte((byte) 1);
				// provider | imei
				om.writeAscii(getProvider());
				imei = imei == null ? "" : imei;
				om.writeAscii(imei);
				// versionCode
				om.writeAscii(buildNumber);
				// send request
				client.send(om, new ResponseHandler() {
					@Override
					public boolean handle(InboundMessage reader, boolean success) throws Exception {
						return handleFbLoginSuccess(reader, success);
					}
				}, false, true);
			}
		});
	}

	/**
	 * A rejected reply closes the socket and logs Facebook out; an accepted one continues in
	 * onLoginSuccess.
	 */
	private boolean handleFbLoginSuccess(InboundMessage reader, boolean success) throws Exception {
		if (!success) {
			closeWsClient();
			if (getFacebookAuthenticator() != null) {
				getFacebookAuthenticator().logout();
			}
		} else {
			onLoginSuccess(reader);
		}
		return success;
	}

	public int getOrientation() {
		return this.orientation;
	}

	/**
	 * Applies and saves only a change. create seeds the field with the saved value, so setting
	 * that same value returns at once.
	 */
	public void setOrientation(int orientation) {
		// ignore set orientation if current orientation is equal to new one
		if (this.orientation == orientation) {
			return;
		}
		this.orientation = orientation;
		if (getOrientationHelper() != null) {
			getOrientationHelper().setOrientation(this.orientation);
		}
		Preferences pref = Gdx.app.getPreferences("setting");
		// set and save preference
		if (!pref.contains("orientation") || pref.getInteger("orientation") != this.orientation) {
			pref.putInteger("orientation", this.orientation);
			pref.flush();
		}
	}

	/**
	 * Seconds left before the player can be invited again, or -1 when none are left. Invited 12.9
	 * s ago, the integer division gives 12, so 30 - 12 = 18 is returned; after 30 s or more, or
	 * with no record, it returns -1.
	 */
	public int getInvitationRemainSeconds(long playerId) {
		long now = System.currentTimeMillis();
		Long lastInviteTime = this.invitationTimeByPlayerId.get(playerId);
		if (lastInviteTime != null) {
			int seconds = (int) ((now - lastInviteTime) / 1000);
			if (seconds < inviteWaitTime)
				return inviteWaitTime - seconds;
		}
		return -1;
	}

	public void sendInvitation(final long playerId) throws Exception {
		int remainSeconds = getInvitationRemainSeconds(playerId);
		if (remainSeconds > 0) {
			// Elapsed seconds for the message: with 18 remaining, 30 - 18 = 12.
			final int waitTime = inviteWaitTime - remainSeconds;
			UI.alert("Bạn đã gửi lời mời người này cách đây " + waitTime
					+ " giây. Bạn phải đợi " + remainSeconds + " giây nữa mới có thể gửi lời mời tiếp theo.", 0);
			return;
		}
		// new writer
		final OutboundMessage writer = new OutboundMessage("INVITE_REQ");
		writer.writeLong(playerId);
		// send request
		ws.send(writer, new ResponseProcessor() {
			@Override
			public void process(InboundMessage reader) {
				// The time is recorded only when the server replies, so the cooldown starts from
				// the reply.
				invitationTimeByPlayerId.put(playerId, System.currentTimeMillis());
				// alert
				UI.alert(dic.getString("INVITATION_SENT"), 0);
			}
		}, true, true);
	}

	/**
	 * These hooks return null by default, and callers treat null as the feature being absent.
	 */
	public GoogleAuthenticator getGoogleAuthenticator() {
		return null;
	}

	public FacebookAuthenticator getFacebookAuthenticator() {
		return null;
	}

	public OrientationHelper getOrientationHelper() {
		return null;
	}

	public abstract String formatNumber(double value, String pattern);

	public abstract String normalize(String source);

	public abstract Date parseDate(String ymd, String format);

	public abstract String formatDate(Date date, String format);

	public abstract void createPixmap(byte[] bytes, ArgCallback<Pixmap> callback);

	public TextInputHelper getTextInputHelper() {
		return null;
	}

	public ConnectivityHelper getConnectivityHelper() {
		return null;
	}

	public abstract void logExceptionToServer(Throwable ex);

	public abstract void shareScreen() throws Exception;

	/**
	 * Does nothing by default.
	 */
	public void uploadAvatar(boolean fromCamera, Callback callback) throws Exception {

	}

	public GalleryChooser getGalleryChooser() {
		return null;
	}

	/**
	 * Needs a live app with a client in ws.
	 */
	public static void send(final OutboundMessage out, ResponseHandler responseHandler, final boolean noRetries,
			final boolean response) {
		instance.ws.send(out, responseHandler, noRetries, response);
	}

	public static void playSound(String name) {
		if (App.instance != null) {
			App.instance.sound.playSound(name);
		}
	}

	public static Stage getStage() {
		return instance.stage;
	}

	/**
	 * Returns an empty string when there is no app or dictionary; the other overloads need both.
	 */
	public static String getString(String id) {
		return instance == null || instance.dic == null ? "" : instance.dic.getString(id);
	}

	public static String getString(String id, String param) {
		return instance.dic.getString(id, param);
	}

	public static String getString(String id, String param1, String param2) {
		return instance.dic.getString(id, param1, param2);
	}

	/**
	 * Always prints and shows the message, but reports to the server only while an app instance
	 * exists.
	 */
	public static void handleException(Throwable ex) {
		ex.printStackTrace();
		UI.alert(ex.getMessage(), 0);
		if (App.instance == null)
			return;
		instance.logExceptionToServer(ex);
	}

	public static TextureAtlas getAtlas() {
		return VisUI.getSkin().getAtlas();
	}

	public static String getLocale() {
		return instance.locale;
	}

	public static CPlayer getCPlayer() {
		return instance.cPlayer;
	}

	public static Drawable getDrawable(String name) {
		return VisUI.getSkin().getDrawable(name);
	}

	/**
	 * The level is clamped to 1..30, so 0 gives lv_1 and 45 gives lv_30.
	 */
	public static Drawable getLevelDrawable(int level) {
		return getDrawable("lv_" + Math.max(1, Math.min(30, level)));
	}

	public static Texture loadInternalTexture(String name) {
		return loadInternalTexture(name, "png");
	}

	/**
	 * Loads img/<name>.<type> with linear filtering. The caller owns the texture and must dispose
	 * it.
	 */
	public static Texture loadInternalTexture(String name, String type) {
		Texture texture = new Texture(Gdx.files.internal("img/" + name + "." + type));
		texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		return texture;
	}

	/**
	 * The message is dropped when no IM window exists.
	 */
	public static void notifyIMReceived(long fromId, final String fromNickName, final String message) throws Exception {
		IM im = IM.instance;
		if (im != null) {
			im.messageReceived(fromId, fromNickName, message);
		}
	}

	public static Timer.Task schedule(final Runnable runnable, float delay) {
		return Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				runnable.run();
			}
		}, delay);
	}

	/**
	 * Unlike the Runnable form, exceptions from the callback are caught and passed to
	 * handleException.
	 */
	public static Timer.Task schedule(final Callback callback, float delay) {
		return Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				try {
					callback.call();
				} catch (Exception e) {
					handleException(e);
				}
			}
		}, delay);
	}

	public static Button createHeaderButton(String drawableName, Callback callback) {
		return createImageButton(drawableName, callback);
	}

	public static VisLabel addButtonTip(Button button, String id, String text) {
		return addButtonTip(button, id, text, false);
	}

	/**
	 * A 28x28 label centred at x = -10 on the button's top edge, and named by id so that it can be
	 * found later. With animate, its alpha pulses between 0.5 and 1 every half second, with no
	 * end.
	 */
	public static VisLabel addButtonTip(Button button, String id, String text, boolean animate) {
		final VisLabel label = new VisLabel(text, "button_tip");
		label.setAlignment(Align.center);
		label.setName(id);
		label.setSize(28, 28);
		label.setPosition(-10, button.getHeight(), Align.center);
		if (animate)
			label.addAction(Actions.forever(Actions.sequence(Actions.alpha(.5f, 0.5f), Actions.alpha(1f, 0.5f))));
		button.addActor(label);
		return label;
	}

	public static void openCustomizedURI(String url) throws Exception {
		if (url.startsWith("vh://")) {
			url = url.substring(5);
			if (url.equalsIgnoreCase("buyAvatar")) {
				new BuyAvatarCallback().call();
			} else if (url.equalsIgnoreCase("changePassword")) {
				new ChangePasswordCallback().call();
			} else if (url.equalsIgnoreCase("changeUserName")) {
				new ChangeUserNameCallback().call();
			} else if (url.equalsIgnoreCase("feedBack")) {
				new FeedbackCallback().call();
			} else if (url.equalsIgnoreCase("im")) {
				new IMCallback(null).call();
			} else if (url.equalsIgnoreCase("menu")) {
				new MenuCallback().call();
			} else if (url.equalsIgnoreCase("luckyWheel")) {
				new ShowLuckyWheelCallback().call();
			} else if (url.equalsIgnoreCase("profile")) {
				new ShowProfileCallback(getCPlayer().getId(), null).call();
			} else if (url.equalsIgnoreCase("topRich")) {
				new ShowTopRichCallback().call();
			} else if (url.startsWith("Lobby.")) {
				url = url.substring(6);
				if (!url.isEmpty()) {
					// number of dots decides the lobby level
					int dots = url.length() - url.replace(".", "").length();
					String type = (dots == 0 ? "zone" : (dots == 1 ? "room" : "table"));
					UI.currentPlace.findLobby().navigate(type, url, "", MODE_VIEW);
				}
			}
		} else {
			Gdx.net.openURI(url);
		}
	}

	/**
	 * The dialog is shown on a later frame through postRunnable and returned at once, before it
	 * appears. This form does not catch exceptions.
	 */
	public static VisDialog showDialog(final VisDialog dialog) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				dialog.show(getStage());
			}
		});
		return dialog;
	}

	/**
	 * Same posting as above, but errors raised by show go to handleException.
	 */
	public static NakedDialog showDialog(final NakedDialog dialog) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.show(getStage());
				} catch (Exception e) {
					handleException(e);
				}
			}
		});
		return dialog;
	}

	public static VisImageButton createCirclePurpleButton(String drawableName, Callback cb) {
		return createImageButton(VisUI.getSkin(), drawableName, -1, "btn_circle_purple", cb);
	}

	public static VisImageButton createImageButton(String drawableName, String upName, Callback cb) {
		return createImageButton(VisUI.getSkin(), drawableName, -1, upName, cb);
	}

	public static VisImageButton createCirclePurpleButton(String drawableName, int tint, Callback cb) {
		return createImageButton(VisUI.getSkin(), drawableName, tint, "btn_circle_purple", cb);
	}

	public static ExclusiveDialog showDialog(final ExclusiveDialog dialog) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.show(getStage());
				} catch (Exception e) {
					handleException(e);
				}
			}
		});
		return dialog;
	}

	/**
	 * Does nothing without a connectivity helper. The Wi-Fi button is added only on Android, and
	 * the network-settings button is always added.
	 */
	public static void notifyNetworkUnreached() {
		if (instance.getConnectivityHelper() == null) {
			return;
		}
		showDialog(new AppDialog(getString("NETWORK_DIALOG"), true) {
			@Override
			protected void createUI(Table ct) {
				if (App.instance.getPlatform().equals("android")) {
					addButton("NETWORK_DIALOG.TURN_ON_WIFI", 1, new Callback() {
						@Override
						public void call() {
							App.instance.getConnectivityHelper().turnOnWifi();
						}
					});
				}
				addButton("NETWORK_DIALOG.OPEN_NETWORK_SETTING", 1, 250, new Callback() {
					@Override
					public void call() {
						App.instance.getConnectivityHelper().openNetworkSetting();
					}
				});
				UI.addDialogMessage(ct, getString("NETWORK_DIALOG.MESSAGE"), "default");
			}
		});
	}

	/**
	 * The socket and current place are paused; resume reverses this.
	 */
	@Override
	public void pause() {
		super.pause();
		if (ws != null) {
			ws.inactivate();
		}
		if (UI.currentPlace != null) {
			UI.currentPlace.inactivate();
		}
	}

	/**
	 * Reactivates the socket and place, reloads open dialogs that can reload data, and refreshes
	 * the mini-game countdown.
	 */
	@Override
	public void resume() {
		super.resume();
		if (ws != null) {
			ws.reactivate();
		}
		if (UI.currentPlace != null) {
			UI.currentPlace.reactivate();
		}
		try {
			// Iterates over a copy so that a reload which opens or closes dialogs does not change
			// the map being walked.
			for (NakedDialog dialog : new ArrayList<NakedDialog>(NakedDialog.instanceByClass.values())) {
				if (dialog instanceof DataReloadable) {
					((DataReloadable) dialog).reloadData();
				}
			}
		} catch (Exception e) {
			handleException(e);
		}

		MiniGameContainer miniGameContainer = FloatAccordion.getInstance(MiniGameContainer.class);
		if (miniGameContainer != null) {
			miniGameContainer.updateCountdown();
		}
	}

	/**
	 * Ends the batch, enables alpha blending, copies the batch's matrices and starts the shared
	 * shape renderer. It must be paired with endShape, which stops the shapes, turns blending off
	 * and restarts the batch; the batch does not draw in between.
	 */
	public static ShapeRenderer beginShape(Batch batch, ShapeType shapeType) {
		batch.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		ShapeRenderer shapeRenderer = instance.sr;
		shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		shapeRenderer.setTransformMatrix(batch.getTransformMatrix());
		shapeRenderer.begin(shapeType);
		return shapeRenderer;
	}

	public static void endShape(Batch batch) {
		instance.sr.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		batch.begin();
	}
}
