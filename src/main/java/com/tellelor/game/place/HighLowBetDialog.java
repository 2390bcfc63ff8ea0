/*
 * Shows a two-sided dice betting table, high-low or even-odd depending on getType, and keeps it in
 * step with server replies and events. The constructor builds the widgets and calls reloadData.
 * layoutUI places them and loads the background texture, which setStage disposes again when the
 * dialog leaves the stage. reloadData asks for "HL_BET.GET_DATA" and redraws the records, the dice
 * history and the countdowns from the reply. reset, dice and result move the display through the
 * bet, dice and result phases. A click on a side opens a BetInputDialog whose OK sends
 * "HL_BET.BET". messageCount is shared state: while any message or image is still animating, bet
 * clicks and keypad input are ignored.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;
import com.tellelor.game.App;
import com.tellelor.game.DataReloadable;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowHighLowHelpCallback;
import com.tellelor.game.callback.ShowHighLowRemoteDataCallback;
import com.tellelor.game.callback.ShowHighLowSessionDetailCallback;
import com.tellelor.game.callback.ShowHighLowStatsCallback;
import com.tellelor.game.core.DigitalCountdown;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.DiceActor;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedList;
import java.util.List;

/**
 * getType is the only abstract member. The constructor calls it before anything else, so a
 * subclass's getType must not rely on that subclass's own instance fields.
 */
public abstract class HighLowBetDialog extends NakedDialog implements DataReloadable {

	/**
	 * Phase codes as read from the first byte of the GET_DATA reply. reloadData treats BET, DICE
	 * and RESULT specially; COMMIT only gets the generic non-bet handling.
	 */
	public static final byte PHASE_BET = 1;
	public static final byte PHASE_COMMIT = 2;
	public static final byte PHASE_DICE = 3;
	public static final byte PHASE_RESULT = 4;

	/**
	 * Sent as the first byte of both requests, and used to choose the title, avatar and symbol
	 * drawables.
	 */
	public static final byte TYPE_HIGH_LOW = 0;
	public static final byte TYPE_ODD_EVEN = 1;

	/**
	 * Indices into records. Index 0 is HIGH or EVEN and index 1 is LOW or ODD, so both variants
	 * share one layout.
	 */
	public static final byte HIGH = 0;
	public static final byte LOW = 1;

	public static final byte EVEN = 0;
	public static final byte ODD = 1;

	private byte type;

	/**
	 * Payout fraction taken from the server's short divided by 1000. For example 950 gives 0.95,
	 * so a winning stake pays stake × 1.95.
	 */
	private float winRate;
	private final VisLabel transIdLabel = new VisLabel("", "b-medium");
	/**
	 * One record per side, indexed by HIGH/LOW or EVEN/ODD.
	 */
	private final HighLowBetRecord records[] = new HighLowBetRecord[2];
	private final HorizontalGroup diceHistoryPanel = new HorizontalGroup();

	private final DiceActor diceActor = new DiceActor(3);

	/**
	 * At most one prompt is open at a time. It is removed when a new prompt opens, when betting
	 * closes, when dice are shown and when the dialog leaves the stage.
	 */
	private BetInputDialog betInputDialog;
	private int minimumBetAmount = 0;
	/**
	 * Number of messages or images still animating. Each displayMessage or displayImage adds one
	 * and takes it back when its animation ends.
	 */
	private int messageCount = 0;

	/**
	 * Vertical offset added to most positions in layoutUI, so the central block moves as a unit.
	 */
	private float deltaY = 29.5f;
	private ChatBox chatBox;

	private final VisCheckBox openManuallyCheckbox;
	private final VisImage lastDiceIndicator;
	/**
	 * The newest history entry, which pulses until the next entry is added.
	 */
	private Group lastDiceHistoryActor;

	/**
	 * Created in layoutUI and disposed in setStage(null).
	 */
	private Texture bgTexture;
	private VisImage bg;

	private final DigitalCountdown smallCountdown;
	private final VisLabel pointLabel;
	private final DigitalCountdown bigCountdown;
	private Button holyPredictionsImg;
	private VisImage chatButton;
	private VisImage lidImage;
	private VisImage loadingImage;

	public abstract byte getType();

	/**
	 * The side a dice total wins, as the records' index. In high-low a total of 10 or less wins
	 * LOW (1) and 11 or more wins HIGH (0), so 10 is LOW and 11 is HIGH; in even-odd an odd total
	 * wins ODD (1) and an even one EVEN (0).
	 */
	public static byte winningSide(byte type, int total) {
		return (byte) ((type == TYPE_HIGH_LOW ? total <= 10 : total % 2 != 0) ? 1 : 0);
	}

	/**
	 * The prefix of a side's drawables: "h" or "l" in high-low, "e" or "o" in even-odd.
	 */
	public static String sidePrefix(byte type, int side) {
		return (type == TYPE_HIGH_LOW) ? ((side == HIGH) ? "h" : "l") : ((side == EVEN) ? "e" : "o");
	}

	/**
	 * One "HighLow" preference store for both variants, so the open-manually choice is shared
	 * between them.
	 */
	private Preferences getPreferences() {
		return Gdx.app.getPreferences("HighLow");
	}

	private String getString(String key) {
		return App.getString("HIGH_LOW_GAME." + key);
	}

	/**
	 * Caps both totals at the smaller one. For example, HIGH 700 and LOW 500 set HIGH to 500. When
	 * the totals are equal, the else branch rewrites HIGH with the same value. Only dice calls
	 * this, when needEq is set.
	 */
	public void equalizeBetAmount() {
		if (records[HIGH] == null || records[LOW] == null) {
			return;
		}
		if (records[HIGH].totalBetAmount < records[LOW].totalBetAmount) {
			records[LOW].setTotalBetAmount(records[HIGH].totalBetAmount);
		} else {
			records[HIGH].setTotalBetAmount(records[LOW].totalBetAmount);
		}
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);

		// A null stage means the dialog was removed. The prompt and the chat box are removed with
		// it, the chat channel is closed, and the dice actor and the background texture are
		// disposed.
		if (stage == null) {
			if (betInputDialog != null) {
				betInputDialog.remove();
				betInputDialog = null;
			}

			if (chatBox != null) {
				chatBox.remove();
				chatBox.closeChannel();
				chatBox = null;
			}
			diceActor.dispose();
			// bgTexture is created in layoutUI, so it is non-null only after layout has run.
			bgTexture.dispose();
		}
	}

	@SuppressWarnings("Convert2Lambda")
	public HighLowBetDialog() {
		type = getType();
		// Restores the last open-manually choice before the checkbox is created.
		boolean openManually = getPreferences().getBoolean("openManually", false);

		VisCheckBox.VisCheckBoxStyle style = new VisCheckBox.VisCheckBoxStyle();
		style.checked = App.getDrawable("btn_open_manually_pr");
		style.up = App.getDrawable("btn_open_manually");
		style.font = VisUI.getSkin().getFont("b-small");

		openManuallyCheckbox = new VisCheckBox("", style);
		openManuallyCheckbox.setChecked(openManually);

		// Each click saves the new checked state and flushes it at once, so the choice survives a
		// restart.
		App.addClickCallback(openManuallyCheckbox, new Callback() {
			@Override
			public void call() {
				Preferences p = getPreferences();
				p.putBoolean("openManually", openManuallyCheckbox.isChecked());
				p.flush();
			}
		});

		transIdLabel.setSize(198f, 36f);
		transIdLabel.setAlignment(Align.center);
		lastDiceIndicator = new VisImage(App.getDrawable("last_dice_indicator"));

		lidImage = new VisImage(App.getDrawable("star_lid"));
		lidImage.setVisible(false);

		// The lid can be dragged around on its own.
		App.applyDragHandler(lidImage, lidImage, null, null);

		loadingImage = new VisImage(App.getDrawable("hl_loading"));
		loadingImage.setOrigin(Align.center);
		// Each cycle snaps the spinner back to 0° and turns it a full circle in 2 seconds, so it
		// loops without a jump.
		loadingImage.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(
			Actions.rotateTo(0),
			Actions.rotateTo(-360, 2)
		)));
		loadingImage.setVisible(true);

		VisImage countdownImage = new VisImage(App.getDrawable("circle_orange"));
		VisLabel smallCountdownLabel = new VisLabel("", "impact_b_36");
		smallCountdownLabel.setSize(countdownImage.getWidth(), countdownImage.getHeight());
		smallCountdownLabel.setAlignment(Align.center);
		// The small countdown sits in an orange circle. pointLabel is added to it as a child so
		// the dice total can replace the digits in the same spot.
		smallCountdown = new DigitalCountdown(0, countdownImage, smallCountdownLabel);

		pointLabel = new VisLabel("", "impact_b_36");
		pointLabel.setAlignment(Align.center);
		pointLabel.setPosition(0, 0, Align.center);
		smallCountdown.addActor(pointLabel);
		smallCountdown.setShowMinute(false);
		pointLabel.setVisible(false);

		VisLabel bigCountdownLabel = new VisLabel("", "b-xxx-large");
		bigCountdownLabel.setColor(new Color(0xe6d93aff));
		bigCountdownLabel.setAlignment(Align.center);
		bigCountdown = new DigitalCountdown(0, null, bigCountdownLabel) {

			// Whether betting is still open. It starts false, so the first tick above five seconds
			// opens betting.
			private boolean living;

			@Override
			protected void setRemainSeconds(long remainSeconds) {
				// Betting closes in the last five seconds
				if (remainSeconds <= 5) {
					// Acts only once per crossing into the last five seconds: the label turns red
					// and any open prompt is closed.
					if (living) {
						living = false;
						label.getColor().set(Color.RED);

						if (betInputDialog != null) {
							betInputDialog.remove();
							betInputDialog = null;
						}
					}
				} else {
					// Above five seconds the label is reset to yellow. On the tick that reopens
					// betting it is overridden to white, so only the later ticks show yellow.
					label.getColor().set(new Color(0xe6d93aff));

					if (!living) {
						living = true;
						label.getColor().set(Color.WHITE);
					}
				}

				// The spinner shows only while betting is open.
				if (living) {
					loadingImage.setVisible(true);
				} else {
					loadingImage.setVisible(false);
				}

				super.setRemainSeconds(remainSeconds);
			}
		};
		VisImageButton.VisImageButtonStyle imageButtonStyle = new VisImageButton.VisImageButtonStyle();
		// The title image depends on the variant.
		imageButtonStyle.imageUp = App.getDrawable((type == TYPE_HIGH_LOW) ? "highlow_title" : "even_odd_title");
		holyPredictionsImg = new VisImageButton(imageButtonStyle);
		holyPredictionsImg.setSize(imageButtonStyle.imageUp.getMinWidth(), imageButtonStyle.imageUp.getMinHeight());

		bigCountdown.setVisible(false);

		for (byte i = 0; i < records.length; i++) {
			final byte decision = i;
			// The avatar drawable is built from the side prefix, for example "h_avatar_l" for HIGH
			// in high-low.
			records[i] = new HighLowBetRecord(
				App.getDrawable(sidePrefix(type, i) + "_avatar_l"),
				App.getDrawable("yellow_light")
			);
			final HighLowBetRecord record = records[i];

			record.playerCountLabel.setAlignment(Align.center);
			record.playerCountLabel.setSize(76.8f, 25.6f);

			record.totalBetAmountLabel.setAlignment(Align.center);
			record.totalBetAmountLabel.setSize(121.6f, 25.6f);

			record.myBetAmountLabel.setAlignment(Align.center);
			record.myBetAmountLabel.setSize(121.6f, 25.6f);

			App.addClickCallback(record.betButton, new Callback() {
				@Override
				public void call() {
					// The toggle is released at once; promptAmount checks it again only when a
					// prompt really opens.
					record.betButton.setChecked(false);

					// Clicks are ignored while a message is on screen, which also stops messages
					// from piling up.
					if (messageCount > 0) {
						return;
					}

					// Betting requires the bet-phase countdown to be visible with more than five
					// seconds left, matching the point where bigCountdown closes the prompt.
					if (bigCountdown.isVisible() && (bigCountdown.getRemainSeconds() > 5)) {
						// The balance must cover at least the server's minimum bet before the
						// amount prompt is offered.
						if (App.getCPlayer().getStarAvailableBalance() < minimumBetAmount) {
							String currencyName = App.getString("STAR");
							String message = StringUtil.replaceAll(App.getString("BET_INPUT.BALANCE_NOT_ENOUGH"), "$currency$", currencyName);
							displayMessage(message);
							return;
						}

						// Only one side may be bet on per session
						for (byte j = 0; j < records.length; j++) {
							if ((records[j].myBetAmount > 0) && (decision != j)) {
								displayMessage(App.getString("BET_INPUT.MULTI_SLOT_BET_DENIED"));
								return;
							}
						}
						promptAmount(record, decision);
					} else {
						displayMessage(getString("BET_TIME_PASSED"));
					}
				}
			});
		}
		// Fills the table with the current session state as soon as the dialog is built.
		reloadData();
	}

	@Override
	protected void layoutUI(boolean initialize) {
		// A new texture is loaded on every layout pass; setStage(null) disposes the one held here.
		bgTexture = App.loadInternalTexture("bg_highlow");
		bg = new VisImage(bgTexture);
		// Dragging the background moves the whole dialog. The two runnables bring it to the front
		// and refresh the dice actor's viewport.
		App.applyDragHandler(bg, this, new Runnable() {
			@Override
			public void run() {
				toFront();
			}
		}, new Runnable() {
			@Override
			public void run() {
				diceActor.updateLocalViewPort();
			}
		});
		bg.setPosition(0, 0, Align.center);
		addToRoot(bg, true);

		addToRoot(holyPredictionsImg, true);
		holyPredictionsImg.setPosition(0, bg.getY() + bg.getHeight() - 140, Align.bottom);

		diceHistoryPanel.space(40f);
		diceHistoryPanel.setSize(637, 59);
		diceHistoryPanel.setPosition(40, deltaY + (-128f * 2), Align.center);
		addToRoot(diceHistoryPanel, true);

		openManuallyCheckbox.setPosition(bg.getX() + bg.getWidth() + 20f, deltaY + -100f, Align.center);
		addToRoot(openManuallyCheckbox, true);

		List<Button> buttons = new LinkedList<>();
		buttons.add(App.createImageButton("ic_trophy_hl", new ShowHighLowRemoteDataCallback(this, "LIST_RANK")));
		buttons.add(App.createImageButton("ic_history_hl", new ShowHighLowRemoteDataCallback(this, "LIST_HISTORY")));
		buttons.add(App.createImageButton("ic_help_hl", new ShowHighLowHelpCallback(type)));

		// The three arrays pair up by index with trophy, history and help, so their lengths must
		// match buttons.
		float[] yCoords = { 72f, 22f, -60f };
		float[] xCoords = { -292f, -380f, -400f };

		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setPosition(xCoords[i], yCoords[i]);
			addToRoot(buttons.get(i), true);
		}
		VisImageButton statsButton = App.createImageButton("btn_stats", new ShowHighLowStatsCallback(type));
		statsButton.setSize(61, 61);
		statsButton.setPosition(-400, -250);
		addToRoot(statsButton, true);

		VisImageButton closeButton = App.createCirclePurpleButton("ic_close", new Callback() {
			@Override
			public void call() {
				hide();
			}
		});
		// Positions are relative to the dialog's centre, since bg is centred on (0, 0).
		closeButton.setPosition((bg.getWidth() / 2) - 20f, (bg.getHeight() / 2) - 140f + deltaY, Align.center);
		addToRoot(closeButton, true);

		chatButton = new VisImage(App.getDrawable("chat_button"));
		chatButton.setRotation(180);
		final float chatButtonX = bg.getX() + bg.getWidth() - 20f;
		// Rotation 180 means the chat is closed. This is the initial state, so no chat box exists
		// until the first click.
		chatButton.setPosition(chatButtonX, deltaY + -200f, Align.center);

		// The chat button's rotation tracks whether the chat box is open
		App.addClickCallback(chatButton, new Callback() {
			@Override
			public void call() {
				// Only the rotation changes here; the position is set to the same point in both
				// branches.
				if (chatButton.getRotation() == 0) {
					chatButton.setRotation(180);
					chatButton.setPosition(chatButtonX, deltaY + -200f, Align.center);
				} else {
					chatButton.setRotation(0);
					chatButton.setPosition(chatButtonX, deltaY + -200f, Align.center);
				}
				updateChatBoxVisibility();
			}
		});
		chatButton.setOrigin(Align.center);
		addToRoot(chatButton, true);

		transIdLabel.setPosition(160, deltaY + 48, Align.center);
		addToRoot(transIdLabel, false);

		bigCountdown.setPosition(0, deltaY + -75f, Align.center);
		addToRoot(bigCountdown, false);

		for (byte i = 0; i < records.length; i++) {
			final HighLowBetRecord record = records[i];
			// Side 0 goes on the left at -192 and side 1 on the right at 192. The player counts
			// sit further out, at ±292.
			int recordX = (i == 0) ? -192 : 192;
			int countX = (i == 0) ? -292 : 292;

			record.winLightImage.setPosition(recordX, deltaY + -20f, Align.center);
			record.winLightImage.setVisible(false);
			addToRoot(record.winLightImage, false);

			record.avatarImage.setPosition(recordX, deltaY + -18f, Align.center);
			addToRoot(record.avatarImage, false);

			record.playerCountImage.setPosition(countX, deltaY + -40f, Align.center);
			addToRoot(record.playerCountImage, false);

			record.playerCountLabel.setPosition(countX, deltaY + -70f, Align.center);
			addToRoot(record.playerCountLabel, false);

			record.totalBetAmountLabel.setPosition(recordX, deltaY + -74f, Align.center);
			addToRoot(record.totalBetAmountLabel, false);

			record.betButton.setPosition(recordX, deltaY + -125f, Align.center);
			// The bet button is the only touchable part of a record; labels and images let clicks
			// through.
			addToRoot(record.betButton, true);

			record.myBetAmountLabel.setPosition(recordX, deltaY + -171f, Align.center);
			addToRoot(record.myBetAmountLabel, false);
		}

		diceActor.setSize(384, 384);
		diceActor.setPosition(0, deltaY + -75f, Align.center);
		addToRoot(diceActor, false);

		// The lid starts in its default place and at full opacity. It stays hidden until a
		// manual-open roll shows it.
		resetLid();
		addToRoot(lidImage, true);

		loadingImage.setPosition(0, deltaY + -75f, Align.center);
		addToRoot(loadingImage, false);

		smallCountdown.setPosition(88, deltaY + 24, Align.center);
		addToRoot(smallCountdown, false);

		// Centres the dialog 100 px left of and 100 px above the middle of the client area.
		setPosition(App.clientHW - 100, App.clientHH + 100, Align.center);
	}

	private void updateChatBoxVisibility() {
		// Any existing chat box is always discarded and its channel closed, so reopening builds a
		// fresh one.
		if (chatBox != null) {
			chatBox.remove();
			chatBox.closeChannel();
			chatBox = null;
		}
		// A chat box is built only when the button's rotation is 0, which means open.
		if (chatButton.getRotation() != 0) {
			return;
		}
		try {
			chatBox = new ChatBox((byte) 101);
			chatBox.padTop(16f).padBottom(16f);
			chatBox.background(App.getDrawable("chat_background"));
			chatBox.setSize(220f, 330.4f);
			// Placed just right of the chat button, 20 px from its right edge.
			chatBox.setPosition(chatButton.getX() + chatButton.getWidth() + 20f, -50f, Align.left);
			addToRoot(chatBox, true);
		} catch (Exception ex) {
			App.handleException(ex);
		}
	}

	/**
	 * Undoes what a manual-open roll leaves behind: a dragged position and a faded-out alpha.
	 */
	private void resetLid() {
		lidImage.setDrawable(App.getDrawable("star_lid"));
		lidImage.setPosition(0, -45.5f, Align.center);
		lidImage.getColor().set(Color.WHITE);
	}

	@Override
	@SuppressWarnings("Convert2Lambda")
	public void reloadData() {
		try {
			OutboundMessage m = new OutboundMessage("HL_BET.GET_DATA");
			byte currency = (byte) App.CURRENCY_STAR;

			// Request body: variant, then currency (always stars here).
			m.writeByte(type);
			m.writeByte(currency);

			App.send(m, new ResponseProcessor() {
				@Override
				public void process(InboundMessage msg) throws Exception {
					// The reads below define the reply layout and must keep this order: phase,
					// winner, seconds, minimum bet, records, history, three dice, latest
					// transaction, then win rate.
					byte phase = msg.readByte();
					byte winner = msg.readByte();
					byte remainingSeconds = msg.readByte();
					minimumBetAmount = msg.readInt();

					byte betRecordCount = msg.readByte();

					// Records map to the reply by position, so the first entry fills index 0
					// (HIGH/EVEN) and the second fills index 1.
					for (byte i = 0; i < betRecordCount; i++) {
						HighLowBetRecord record = records[i];

						long totalBetAmount = msg.readLong();
						long myCommittedAmount = msg.readLong();
						long myRefundAmount = msg.readLong();
						// The player's stake on a side is committed plus refunded; for example 300
						// + 200 gives 500.
						long myBetAmount = myCommittedAmount + myRefundAmount;

						int playerCount = msg.readInt();

						record.set(totalBetAmount, myBetAmount, myCommittedAmount, myRefundAmount, playerCount, phase, (winner == i));
					}

					// The history is rebuilt from scratch on each reload. Only the last entry is
					// animated, which marks it as the newest.
					diceHistoryPanel.clearChildren();
					byte diceResultCount = msg.readByte();
					for (byte i = 0; i < diceResultCount; i++) {
						long transId = msg.readLong();
						String transCode = msg.readAscii();
						byte value = msg.readByte();
						addDiceHistory(transId, transCode, value, (i == (diceResultCount - 1)));
					}

					byte d1 = msg.readByte();
					byte d2 = msg.readByte();
					byte d3 = msg.readByte();
					// Dice total; for example 3 + 4 + 6 = 13, which is HIGH in high-low and ODD in
					// even-odd.
					byte value = (byte) (d1 + d2 + d3);

					long latestTransId = msg.readLong();
					String latestTransCode = msg.readAscii();
					winRate = msg.readShort() / 1000f;

					transIdLabel.setText("#" + latestTransCode);
					// needEq false shows the latest dice at once, without equalizing totals or
					// showing win effects; status 0 is ignored on that path.
					dice(latestTransId, latestTransCode, (byte) 0, d1, d2, d3, false);
					diceActor.setVisible(phase != PHASE_BET);
					lidImage.setVisible(false);

					// During betting the big countdown runs and the small one is hidden by scaling
					// it to zero.
					if (phase == PHASE_BET) {
						bigCountdown.setVisible(true);
						bigCountdown.restart(remainingSeconds * 1000);
						smallCountdown.setScale(0, 0);
						// Joining with five seconds or less left closes any prompt, because
						// bigCountdown only closes it on a crossing it sees.
						if (remainingSeconds <= 5) {
							if (betInputDialog != null) {
								betInputDialog.remove();
								betInputDialog = null;
							}
						}
					} else {
						bigCountdown.setVisible(false);
						smallCountdown.setScale(1f, 1f);

						// In the dice phase the circle shows the total instead of seconds; in the
						// result phase it counts down again. Other phases keep whatever the circle
						// last showed.
						if (phase == PHASE_DICE) {
							pointLabel.setVisible(true);
							smallCountdown.getLabel().setVisible(false);
							pointLabel.setText(String.valueOf(value));
						} else if (phase == PHASE_RESULT) {
							pointLabel.setVisible(false);
							smallCountdown.getLabel().setVisible(true);
							smallCountdown.restart(remainingSeconds * 1000);
						}
					}
				}
			}, true, false);
		} catch (Exception e) {
			App.handleException(e);
		}
	}

	/**
	 * Actors added with touchable false get Touchable.disabled, so clicks over them reach the
	 * actors underneath.
	 */
	public void addToRoot(Actor actor, boolean touchable) {
		addActor(actor);
		if (!touchable) {
			actor.setTouchable(Touchable.disabled);
		}
	}

	@SuppressWarnings("Convert2Lambda")
	private void promptAmount(final HighLowBetRecord record, final byte decision) {
		if (betInputDialog != null) {
			betInputDialog.remove();
			betInputDialog = null;
		}

		// Checked while the prompt is open. Every exit path of the prompt clears it again.
		record.betButton.setChecked(true);

		// The keypad cannot go above the star balance at the moment the prompt opens.
		long maxValue = App.getCPlayer().getStarAvailableBalance();
		final int currency = App.CURRENCY_STAR;

		betInputDialog = new BetInputDialog(HighLowBetDialog.this, 0, maxValue, currency) {

			@Override
			protected void setInputValue(String string) {
				// Keypad input is dropped while a message shows. This includes the max-amount
				// message that setInputValue raises itself, so repeated over-limit taps are
				// ignored until it fades.
				if (messageCount > 0) {
					return;
				}
				super.setInputValue(string);
			}

			@Override
			protected void inputValueChanged() {
				// The side's bet button mirrors the amount as it is typed.
				record.setBetButtonText(StringUtil.formatMoney(getInputValue()));
			}

			@Override
			protected void inputCommitted() {
				// OK has already removed the prompt before this runs, so an amount below the
				// minimum shows the message and the player must click the side again.
				if (getInputValue() < minimumBetAmount) {
					String currencyName = App.getString("STAR");
					String message = StringUtil.replaceAll(App.getString("BET_INPUT.MUST_EXCEED_MINIMUM"), "$minValue$", StringUtil.formatMoney(minimumBetAmount));
					message = StringUtil.replaceAll(message, "$currency$", currencyName);
					displayMessage(message);
					return;
				}
				try {
					// Bet request body: variant, currency, side index, amount as a long. The
					// records are not changed here.
					OutboundMessage m = new OutboundMessage("HL_BET.BET");
					m.writeByte(type);
					m.writeByte((byte) currency);
					m.writeByte(decision);
					m.writeLong(getInputValue());

					App.send(m, new DefaultResponseHandler(), true, true);
				} catch (Exception ex) {
					App.handleException(ex);
				}
				record.setBetButtonText("");
				record.betButton.setChecked(false);
			}

			@Override
			protected void inputCancelled() {
				record.setBetButtonText("");
				record.betButton.setChecked(false);
			}

			@Override
			public boolean remove() {
				record.setBetButtonText("");
				record.betButton.setChecked(false);
				return super.remove();
			}
		};

		// Placed below the records, relative to the dialog centre.
		betInputDialog.setPosition(0, -182f);
		addActor(betInputDialog);
	}

	public void dice(final long transId, final String transCode, byte status, final byte d1, final byte d2, final byte d3, boolean needEq) {

		// Live rolls equalize the two totals before the winner is shown.
		if (needEq) {
			equalizeBetAmount();
		}

		if (betInputDialog != null) {
			betInputDialog.remove();
			betInputDialog = null;
		}

		resetLid();

		// Without needEq, as called from reloadData, the dice are set at once and no lid,
		// countdown or win effects run.
		if (!needEq) {
			bigCountdown.setVisible(false);
			diceActor.setVisible(true);
			diceActor.dice(false, d1, d2, d3);
		} else {
			final int value = d1 + d2 + d3;

			float winRecordDelay;
			if (openManuallyCheckbox.isChecked()) {
				// Dice are shown under the lid, which fades out on its own after a delay
				bigCountdown.setVisible(false);
				diceActor.setVisible(true);
				diceActor.dice(false, d1, d2, d3);
				// 8 seconds: the lid stays put for 8 s and then fades out over 1 s. The point, the
				// history entry and the win avatar all appear at 8 s.
				winRecordDelay = 3 + 5f;

				lidImage.setVisible(true);
				lidImage.clearActions();
				lidImage.addAction(Actions.sequence(
					Actions.delay(winRecordDelay),
					Actions.alpha(0, 1)));
				smallCountdown.setScale(1f, 1f);

				pointLabel.setVisible(false);
				smallCountdown.getLabel().setVisible(true);
				// status is used as seconds here; for example 10 restarts the small countdown at
				// 10000 ms.
				smallCountdown.restart(status * 1000);
				smallCountdown.addAction(Actions.sequence(
					Actions.delay(winRecordDelay),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							pointLabel.setVisible(true);
							smallCountdown.getLabel().setVisible(false);
							pointLabel.setText(String.valueOf(value));
							HighLowBetDialog.this.addDiceHistory(transId, transCode, value, true);
						}
					})));
			} else {
				// Automatic timeline: at 2.5 s the dice roll and the circle shrinks over 0.5 s. At
				// 5 s the total appears and the circle grows back. At 10.5 s the history entry is
				// added. The win avatar switches at 4.5 s.
				winRecordDelay = 2.5f + 2f;

				lidImage.setVisible(false);
				smallCountdown.pause();
				smallCountdown.addAction(Actions.sequence(
					Actions.delay(2.5f),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							bigCountdown.setVisible(false);
							diceActor.setVisible(true);
							diceActor.dice(true, d1, d2, d3);
						}
					}),
					Actions.scaleTo(0, 0, 0.5f),
					Actions.delay(2f),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							pointLabel.setVisible(true);
							smallCountdown.getLabel().setVisible(false);
							pointLabel.setText(String.valueOf(value));
						}
					}),
					Actions.scaleTo(1f, 1f, 0.5f),
					Actions.delay(5),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							HighLowBetDialog.this.addDiceHistory(transId, transCode, value, true);
						}
					})));
			}

			// Picks the winner from the total; for example 4 + 5 + 2 = 11 is index 0 (HIGH) in
			// high-low and index 1 (ODD) in even-odd.
			final int winningRecord = winningSide(type, value);
			final HighLowBetRecord winRecord = records[winningRecord];

			// Clearing first drops any leftover effects from an earlier roll before the new spin
			// is added.
			winRecord.winLightImage.clearActions();
			winRecord.winLightImage.setVisible(true);
			// The spin runs until actions are cleared, which record.set does when the next session
			// starts.
			winRecord.winLightImage.addAction(Actions.forever(Actions.rotateBy(360, 3)));

			winRecord.winLightImage.addAction(Actions.sequence(
				Actions.delay(winRecordDelay),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						winRecord.avatarImage.setDrawable(App.getDrawable(sidePrefix(type, winningRecord) + "_avatar_l_win"));
					}
				}),
				Actions.scaleTo(1, 1, 0.5f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						// Only the committed part pays out; for example 1000 committed at winRate
						// 0.95 shows "+" followed by 1950 formatted.
						if (winRecord.myCommittedAmount > 0) {
							String prize = "+" + StringUtil.formatMoney((long) (winRecord.myCommittedAmount * (winRate + 1)));
							animateEarned(prize);
						}
					}
				})
			));

			winRecord.winLightImage.setVisible(true);
		}
	}

	/**
	 * Switches the circle from the dice total back to a countdown of the given seconds.
	 */
	public void result(byte remainingSeconds) {
		pointLabel.setVisible(false);
		smallCountdown.getLabel().setVisible(true);
		smallCountdown.setScale(1f, 1f);
		smallCountdown.restart(remainingSeconds * 1000);
	}

	public void addDiceHistory(final long transId, final String transCode, final int value, boolean animate) {
		// Stops the previous entry's pulse and settles it at normal size.
		if (lastDiceHistoryActor != null) {
			lastDiceHistoryActor.clearActions();
			lastDiceHistoryActor.setScale(1, 1);
			lastDiceHistoryActor = null;
		}
		SnapshotArray<Actor> entries = diceHistoryPanel.getChildren();
		if (entries == null) {
			return;
		}
		// Keeps at most 15 entries by removing the oldest. Each removal shrinks entries, so the
		// loop ends.
		while (entries.size >= 15) {
			entries.get(0).remove();
		}
		Group diceGroup = new Group();
		// The symbol shows the winning side; for example a total of 7 in high-low gives
		// "l_symbol_s".
		VisImage img = new VisImage(App.getDrawable(sidePrefix(type, winningSide(type, value)) + "_symbol_s"));
		// The transaction id and code are kept on the image; a click opens that session's detail
		// by code.
		img.setUserObject(transId);
		img.setName(transCode);
		img.setPosition(0, 0, Align.center);
		App.addClickCallback(img, new ShowHighLowSessionDetailCallback(HighLowBetDialog.this, transCode));

		lastDiceIndicator.setPosition(0, 0, Align.center);
		// There is a single indicator. Adding it to the new group takes it out of the previous
		// one, so only the newest entry is marked.
		diceGroup.addActor(lastDiceIndicator);

		diceGroup.addActor(img);
		if (animate) {
			// New entries grow in over 0.4 s and then pulse between 1 and 1.25 scale until the
			// next entry stops them.
			diceGroup.setScale(0, 0);
			diceGroup.addAction(Actions.sequence(
				Actions.scaleTo(1f, 1f, 0.4f),
				Actions.forever(Actions.sequence(
					Actions.scaleTo(1.25f, 1.25f, 0.2f),
					Actions.scaleTo(1f, 1f, 0.2f)))
			));
		}
		diceHistoryPanel.addActor(diceGroup);

		lastDiceHistoryActor = diceGroup;
	}

	/**
	 * Stars are the only currency this dialog uses.
	 */
	public int getCurrency() {
		return (byte) App.CURRENCY_STAR;
	}

	/**
	 * One side's amounts together with the widgets that display them. The public widgets are
	 * positioned and added by the outer dialog's layoutUI.
	 */
	public static class HighLowBetRecord {
		private final Drawable avatarDrawable;

		private long totalBetAmount;
		private long myBetAmount; // myCommittedAmount + myRefundAmount
		private long myRefundAmount;
		private long myCommittedAmount;
		private int playerCount;

		public final VisImage playerCountImage = new VisImage(App.getDrawable("player_highlow"));
		public final VisLabel playerCountLabel = new VisLabel("", "b-medium");

		public final VisLabel totalBetAmountLabel = new VisLabel("", "b-large");
		public final VisTextButton betButton = new VisTextButton("", "btn_hl_bet");
		public final VisLabel myBetAmountLabel = new VisLabel("", "b-large");
		public final VisImage avatarImage;
		public final VisImage winLightImage;

		public HighLowBetRecord(Drawable avatar, Drawable winLight) {
			avatarDrawable = avatar;
			playerCountLabel.setColor(new Color(0x131313ff));
			totalBetAmountLabel.setColor(new Color(0x131313ff));
			avatarImage = new VisImage(avatarDrawable);
			winLightImage = new VisImage(winLight);
			winLightImage.setOrigin(Align.center);
			betButton.setSize(144.8f, 41.6f);
		}

		public void setMyBetAmount(long myBetAmount) {
			this.myBetAmount = myBetAmount;
			myBetAmountLabel.setText(StringUtil.formatMoney(this.myBetAmount));
		}

		/**
		 * Sets all three stake amounts together. The label shows the total stake, not the
		 * committed part.
		 */
		public void setMyAmount(long myBetAmount, long myCommittedAmount, long myRefundAmount) {
			this.myBetAmount = myBetAmount;
			myBetAmountLabel.setText(StringUtil.formatMoney(this.myBetAmount));
			this.myCommittedAmount = myCommittedAmount;
			this.myRefundAmount = myRefundAmount;
		}

		/**
		 * Only the total stake grows; the committed and refunded parts stay as they were.
		 */
		public void increaseMyBetAmount(long increment) {
			myBetAmount += increment;
			myBetAmountLabel.setText(StringUtil.formatMoney(myBetAmount));
		}

		public void setBetButtonText(String text) {
			betButton.setText(text);
		}

		public void setPlayerCount(int playerCount) {
			this.playerCount = playerCount;
			playerCountLabel.setText("(" + StringUtil.formatMoney(this.playerCount) + ")");
		}

		public void setTotalBetAmount(long totalBetAmount) {
			this.totalBetAmount = totalBetAmount;
			totalBetAmountLabel.setText(StringUtil.formatMoney(this.totalBetAmount));
		}

		/**
		 * Full reset or refresh of a side. Note that the stake label here shows the committed
		 * amount; for example committed 300 with refund 200 shows 300 while myBetAmount is 500.
		 */
		public void set(long totalBetAmount, long myBetAmount, long myCommittedAmount, long myRefundAmount, int playerCount, byte phase, boolean isWinner) {
			this.totalBetAmount = totalBetAmount;
			this.myBetAmount = myBetAmount;
			this.myCommittedAmount = myCommittedAmount;
			this.myRefundAmount = myRefundAmount;
			this.playerCount = playerCount;

			totalBetAmountLabel.setText(StringUtil.formatMoney(this.totalBetAmount));
			myBetAmountLabel.setText(StringUtil.formatMoney(this.myCommittedAmount));
			playerCountLabel.setText("(" + StringUtil.formatMoney(this.playerCount) + ")");

			// Shrinks the win light over 0.5 s and then hides it. Clearing its actions also stops
			// any spin left over from dice.
			winLightImage.addAction(Actions.sequence(
				Actions.scaleTo(0, 0, 0.5f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						winLightImage.clearActions();
						winLightImage.setVisible(false);
					}
				})));

			// Puts back the plain avatar in place of a win avatar.
			avatarImage.setDrawable(avatarDrawable);
		}
	}

	/**
	 * Amount keypad with two switchable pads, preset sums and digit entry, plus change-mode, OK
	 * and cancel. Subclasses receive value changes, commit and cancel through the three abstract
	 * hooks.
	 */
	abstract static class BetInputDialog extends Group {

		private HighLowBetDialog dialog;
		private long inputValue;
		private long maxValue;
		private int currency;

		private boolean inPredefinedInputMode = true;
		private Table predefinedTable = new VisTable();
		private Table numberInputTable = new VisTable();
		private Table controlButtonTable = new VisTable();

		// -1 is the backspace key, 0 is "all in"
		private long predefinedValues[] = {
			500, 1000, 5000, 10000, 50000, -1,
			100000, 500000, 1000000, 5000000, 10000000, 0
		};
		// An empty entry is the backspace key
		private String numberInputValues[] = {
			"0", "1", "2", "3", "4", "",
			"5", "6", "7", "8", "9", "000"
		};

		public BetInputDialog(HighLowBetDialog dialog, long initialValue, long maxValue, int currency) {
			this.dialog = dialog;
			this.inputValue = initialValue;
			this.maxValue = maxValue;
			this.currency = currency;

			numberInputTable.setSize(592f, 76.8f);
			predefinedTable.setSize(592f, 76.8f);

			numberInputTable.defaults().space(3.2f);
			predefinedTable.defaults().space(3.2f);
			controlButtonTable.defaults().space(19.2f);

			// Twelve buttons per pad; the row break after index 5 gives two rows of six.
			for (int i = 0; i < predefinedValues.length; i++) {
				addPredefinedButton(predefinedValues[i]);
				if (i == (predefinedValues.length / 2) - 1) {
					predefinedTable.row();
				}
			}

			for (int i = 0; i < numberInputValues.length; i++) {
				addNumberInputButton(numberInputValues[i]);
				if (i == (numberInputValues.length / 2) - 1) {
					numberInputTable.row();
				}
			}
			addControlButton("CHANGE_MODE", "btn_blue_large", new Callback() {
				@Override
				public void call() {
					inPredefinedInputMode = !inPredefinedInputMode;
					updateInputMode();
				}
			});
			// The dialog is removed before inputCommitted runs, so the commit hook works on a
			// closed prompt.
			addControlButton("OK", "btn_green", new Callback() {
				@Override
				public void call() {
					remove();
					inputCommitted();
				}
			});
			addControlButton("CANCEL", "btn_red", new Callback() {
				@Override
				public void call() {
					remove();
					inputCancelled();
				}
			});

			numberInputTable.setPosition(0f, -96f, Align.top);
			addActor(numberInputTable);

			predefinedTable.setPosition(0f, -96f, Align.top);
			addActor(predefinedTable);

			controlButtonTable.pack();
			controlButtonTable.setPosition(0, -198f, Align.top);
			addActor(controlButtonTable);

			// Starts on the preset pad and reports the initial value once.
			updateInputMode();
			inputValueChanged();
		}

		private VisTextButton addControlButton(String key, String style, Callback callback) {
			VisTextButton btn = App.createTextButton(App.getString("BET_INPUT." + key).toUpperCase(), style, callback);
			controlButtonTable.add(btn).size(150, 61f);
			return btn;
		}

		private void updateInputMode() {
			if (inPredefinedInputMode) {
				predefinedTable.setVisible(true);
				numberInputTable.setVisible(false);
			} else {
				predefinedTable.setVisible(false);
				numberInputTable.setVisible(true);
			}
		}

		@SuppressWarnings("Convert2Lambda")
		private VisTextButton addPredefinedButton(final long value) {
			String text;
			// Labels: 5000 gives "5K", 10000000 gives "10M", 500 stays "500" and 0 gives "ALL IN".
			// The label of -1 is replaced by the backspace icon.
			if ((value >= 1000) && (value < 1000000)) {
				text = (value / 1000) + "K";
			} else if (value >= 1000000) {
				text = (value / 1000000) + "M";
			} else {
				if (value == 0) {
					text = "ALL IN";
				} else {
					text = String.valueOf(value);
				}
			}

			VisTextButton btn = new VisTextButton(text, "btn_white_gray");

			if (value < 0) {
				btn.getLabelCell().setActor(new VisImage("ic_backspace")).fill(false);
			}

			App.addClickCallback(btn, new Callback() {
				@Override
				public void call() {
					// newValue stays 0 for the -1 key, so backspace on this pad clears the amount.
					// A preset adds to the current value, for example 1000 twice gives 2000. All
					// in uses the star or chip balance, depending on currency.
					long newValue = 0;

					if (value >= 0) {
						if (value == 0) {
							newValue = (currency == App.CURRENCY_STAR) ? App.getCPlayer().getStarAvailableBalance() : App.getCPlayer().getChipAvailableBalance();
						} else {
							newValue = inputValue + value;
						}
					}
					setInputValue(String.valueOf(newValue));
				}
			});

			predefinedTable.add(btn).growX().uniform();
			return btn;
		}

		@SuppressWarnings("Convert2Lambda")
		private VisTextButton addNumberInputButton(final String string) {
			VisTextButton btn = new VisTextButton(string, "btn_white_gray");

			if (string.isEmpty()) {
				btn.getLabelCell().setActor(new VisImage("ic_backspace")).fill(false);
			}

			App.addClickCallback(btn, new Callback() {
				@Override
				public void call() {
					// Digits are appended as text; for example 12 followed by "000" gives 12000,
					// and 0 followed by "5" gives "05", which parses to 5. Backspace removes the
					// last digit, for example 123 becomes 12, and a single digit becomes 0.
					String s = String.valueOf(inputValue);
					if (!string.isEmpty()) {
						setInputValue(s + string);
					} else {
						if (s.length() > 1) {
							setInputValue(s.substring(0, s.length() - 1));
						} else {
							setInputValue("0");
						}
					}
				}
			});

			numberInputTable.add(btn).growX().uniform();
			return btn;
		}

		public long getInputValue() {
			return inputValue;
		}

		protected void setInputValue(String string) {
			long v = Long.parseLong(string);

			// Above the maximum, the old value is kept and a message is shown. inputValueChanged
			// still runs, so the button shows the kept value.
			if (v <= this.maxValue) {
				this.inputValue = v;
			} else {
				String currencyName = App.getString((currency == App.CURRENCY_STAR) ? "STAR" : "CHIP");
				String message = StringUtil.replaceAll(App.getString("BET_INPUT.MAX_AMOUNT_EXCEEDED"), "$currency$", currencyName);
				message = StringUtil.replaceAll(message, "$maxValue$", StringUtil.formatMoney(this.maxValue));
				dialog.displayMessage(message);
			}
			inputValueChanged();
		}

		protected abstract void inputValueChanged();

		protected abstract void inputCommitted();

		protected abstract void inputCancelled();
	}

	public HighLowBetRecord getRecord(byte decision) {
		return records[decision];
	}

	/**
	 * Starts a new bet phase. The dice are hidden, the big countdown restarts from commitMillis
	 * and both sides are zeroed, which also retracts any win light.
	 */
	public void reset(long currentIssueId, String transCode, long commitMillis, float winRate) {
		transIdLabel.setText("#" + transCode);
		diceActor.setVisible(false);
		bigCountdown.setVisible(true);
		bigCountdown.restart(commitMillis);
		smallCountdown.setScale(0, 0);
		for (HighLowBetRecord record : records) {
			record.set(0, 0, 0, 0, 0, PHASE_BET, false);
		}
		this.winRate = winRate;
	}

	public void displayMessage(String string) {
		// Blocks betting until the animation below finishes: 1 s growing in, 2 s shown, then 1 s
		// fading while doubling in size. The count is decremented just before the group is
		// removed.
		messageCount++;

		VisLabel label = new VisLabel(string, "b-x-large");
		label.setAlignment(Align.center);
		label.setWrap(true);
		label.setWidth(520f);
		label.setPosition(0, 0, Align.center);
		label.getColor().set(0x9999ccff);

		VisImage img = new VisImage("message_bg");
		img.setHeight(label.getHeight() + 64f);
		img.setPosition(0, 0, Align.center);

		Group g = new Group();
		g.setOrigin(Align.center);
		g.addActor(img);
		g.addActor(label);

		g.setPosition(0, -72f);
		g.setScale(0, 0);
		addActor(g);

		g.addAction(Actions.sequence(Actions.scaleTo(0, 0), Actions.scaleTo(1f, 1f, 1f),
			Actions.delay(2f),
			Actions.parallel(Actions.alpha(0, 1f), Actions.scaleTo(2f, 2f, 1f)),
			Actions.run(new Runnable() {
				@Override
				public void run() {
					messageCount--;
				}
			}),
			Actions.removeActor()));
	}

	public void displayImage(String imageName) {
		// The image replaces the big countdown for 1.5 s and blocks betting for that time. The
		// countdown is shown again afterwards, whatever its state was before.
		bigCountdown.setVisible(false);

		messageCount++;
		VisImage img = new VisImage(imageName);
		img.setOrigin(Align.center);
		img.setPosition(0, -75f, Align.center);
		addToRoot(img, false);
		img.addAction(Actions.sequence(Actions.delay(1.5f),
			Actions.run(new Runnable() {
				@Override
				public void run() {
					messageCount--;
				}
			}),
			Actions.run(new Runnable() {
				@Override
				public void run() {
					bigCountdown.setVisible(true);
				}
			}),
			Actions.removeActor()));
	}

	public void animateEarned(String text) {
		animateEarned(text, 0, 0);
	}

	/**
	 * The text rises 64 px over 3 s while doubling in size and fading to half opacity, then fades
	 * out over 0.5 s and is removed.
	 */
	public void animateEarned(String text, float startX, float startY) {
		Group group = new Group();
		VisLabel label = new VisLabel(text, "b-x-large", new Color(0xffee44ff));
		label.pack();
		label.setPosition(0, 0, Align.center);

		group.addActor(label);
		group.setPosition(startX, startY);

		group.addAction(Actions.sequence(
			Actions.parallel(
				Actions.moveTo(startX, startY + 64f, 3),
				Actions.scaleTo(2f, 2f, 3),
				Actions.alpha(0.5f, 3)
			),
			Actions.alpha(0, 0.5f),
			Actions.removeActor()
		));

		addActor(group);
	}
}
