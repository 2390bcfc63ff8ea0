/*
 * One seat at a game table as a scene2d group, showing the seated player, their points, a status
 * badge, an attribute badge, a speech callout, bet chips and turn and match countdowns. setPlayer
 * swaps the occupant and fires the exit and enter callbacks. When the seat empties, it clears the
 * per-player overlays and shows a pulsing button that either switches the current table to play
 * mode or opens the invite list, depending on invite mode. Child order decides draw order: the
 * player or empty-seat button goes in at index 0 and the turn countdown at index 1, so later
 * overlays draw above them. The positioning hooks centre things on the seat origin, and subclasses
 * can override them.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class AbstractTableSlot extends Group {
	private byte id;
	/**
	 * Alignment flags handed to each seated player for the name label; setNamePosition updates
	 * them on a seated player straight away.
	 */
	private int namePosition = Align.right | Align.center;
	private int balancePosition = Align.right | Align.top;

	private boolean inviteMode;
	private ArgCallback<Player> playerEnteredCallback;
	private ArgCallback<Player> playerExitedCallback;
	/**
	 * Drawable name of the current status; setStatus compares against it to skip repeated updates,
	 * and it is cleared when a player leaves.
	 */
	private String status;

	private Player player;
	private int point;
	private VisImage statusImage;
	private Group attrContainer;
	private Group calloutContainer;
	private CircleCountdown turnCountdown;
	/**
	 * Starts with zero duration and hidden, and only becomes visible through setMatchDuration.
	 */
	private DigitalCountdown matchCountdown = new DigitalCountdown(0);

	private VisLabel pointLabel = new VisLabel("", "xx-large");
	private VisImageButton button;
	/**
	 * Created during field initialisation, before the constructor body runs, through the
	 * overridable createBetSlot; it is not added to the group until setBetPosition.
	 */
	public BetSlot betSlot = createBetSlot();

	public AbstractTableSlot(byte id) {
		this.id = id;
		this.player = null;
		this.point = 0;
		pointLabel.setSize(Player.expectedW, 40);
		pointLabel.setAlignment(Align.center);
		addActor(pointLabel);
		// Shown by setMatchDuration.
		matchCountdown.setVisible(false);
		addActor(matchCountdown);
	}

	/**
	 * Any negative duration hides the countdown; zero or more shows it and restarts it from that
	 * many seconds.
	 */
	public void setMatchDuration(long durationInSecs) {
		if (durationInSecs < 0) {
			matchCountdown.setVisible(false);
		} else {
			matchCountdown.setVisible(true);
			matchCountdown.restart(durationInSecs);
		}
	}

	/**
	 * Replaces any earlier turn countdown. It is sized 16 px smaller than the avatar and inserted
	 * at index 1, just above the player or the empty-seat button at index 0.
	 */
	public void setTurnDuration(long duration) {
		if (turnCountdown != null)
			turnCountdown.remove();
		turnCountdown = new CircleCountdown(duration);
		turnCountdown.setSize(Player.avatarSize - 16, Player.avatarSize - 16);
		turnCountdown.setPosition(0, 0, Align.center);
		addActorAt(1, turnCountdown);
	}

	/**
	 * Discards the turn countdown but only pauses the match countdown, which stays visible.
	 */
	public void stopCountdown() {
		if (turnCountdown != null) {
			turnCountdown.remove();
			turnCountdown = null;
		}
		matchCountdown.pause();
	}

	public Player getPlayer() {
		return player;
	}

	public Player setPlayer(final Player player) throws Exception {
		// Set before the same-player check, so the point label's visibility is right even on the
		// early return.
		this.pointLabel.setVisible(player != null);
		// Setting the same player again returns at once and fires no callbacks.
		if (this.player != null && player == this.player)
			return this.player;
		// Resets point and status, detaches the old player and then notifies the exit callback.
		if (this.player != null) {
			this.point = 0;
			this.status = null;
			this.player.remove();
			if (this.playerExitedCallback != null)
				this.playerExitedCallback.call(this.player);
		}
		if (this.button != null) {
			this.button.remove();
			this.button = null;
		}
		this.player = player;
		if (this.player != null) {
			this.player.setNamePosition(getNamePosition());
			this.player.setBalancePosition(getBalancePosition());
			// Index 0 keeps the avatar beneath the status, attribute and callout overlays.
			addActorAt(0, this.player);
			this.player.setPosition(0, 0, Align.center);
			updatePlayerPosition();
			if (this.playerEnteredCallback != null)
				this.playerEnteredCallback.call(this.player);
		} else {
			if (this.statusImage != null) {
				this.statusImage.remove();
				this.statusImage = null;
			}
			if (this.attrContainer != null) {
				this.attrContainer.remove();
				this.attrContainer = null;
			}
			if (this.calloutContainer != null) {
				this.calloutContainer.remove();
				this.calloutContainer = null;
			}
			// A leaving player also stops the turn countdown and pauses the match clock.
			stopCountdown();
			button = App.createImageButton(getButtonDrawable(), 0xb8b4d0ff,
					"btn_circle_black_big", new Callback() {
						@Override
						public void call() throws Exception {
							// Invite mode is checked at click time, so setInviteMode changes
							// behaviour without rebuilding the button. In sit-down mode the button
							// only acts when the current place is a game table.
							if (!isInviteMode()) {
								if (UI.currentPlace instanceof AbstractGameTable) {
									final AbstractGameTable table = (AbstractGameTable) UI.currentPlace;
									table.changeClientMode(App.MODE_PLAY,
											new Callback() {
												@Override
												public void call() {
													table.displayNotification(
															App.getString(
																	"CHANGED_TO_PLAY_MODE"),
															360);
												}
											});
								}
							} else {
								ListZonePlayerDialog.show(App.getString("INVITE"));
							}
						}
					});
			button.setSize(Player.avatarSize, Player.avatarSize);
			button.setPosition(0, 0, Align.center);
			addActorAt(0, button);
			// Five pulses of 0.4 s each, about two seconds, which end fully opaque.
			button.addAction(Actions.repeat(5,
					Actions.sequence(Actions.alpha(0.5f, 0.2f),
							Actions.alpha(1f, 0.2f))));
		}
		return this.player;
	}

	/**
	 * A null or empty name empties the seat. The same id updates the existing Player in place, and
	 * no callbacks fire. Any other id builds a new Player and goes through setPlayer, which fires
	 * exit for the old occupant and enter for the new one.
	 */
	public Player updatePlayer(long playerId, String playerName, boolean male,
			String avatar, short avatarId, long score, byte level,
			long coinBalance, long starBalance, boolean owner) throws Exception {
		if (playerName == null || playerName.isEmpty())
			return setPlayer(null);
		if (this.player != null && this.player.getPlayerId() == playerId) {
			this.player.setPlayerId(playerId);
			this.player.setFullName(playerName);
			this.player.setMale(male);
			this.player.setAvatar(Player.determineAvatar(avatar, avatarId));
			this.player.setScore(score);
			this.player.setLevel(level);
			this.player.setChipBalance(coinBalance);
			this.player.setStarBalance(starBalance);
			this.player.setOwner(owner);
			return this.player;
		} else {
			Player newPlayer = new Player(playerId, playerName, male,
					Player.determineAvatar(avatar, avatarId), score, level,
					coinBalance, starBalance, owner);
			return setPlayer(newPlayer);
		}
	}

	public void setPoint(int point) {
		this.point = point;
		this.pointLabel.setText(String.valueOf(point));
		Color color;
		// The label is white for zero, green for a positive score and red for a negative one.
		if (point == 0)
			color = new Color(0xffffffff);
		else if (point > 0)
			color = new Color(0x44ff44ff);
		else
			color = new Color(0xff4444ff);
		pointLabel.getColor().set(color);
	}

	public byte getId() {
		return id;
	}

	public void setStatus(String newStatus) {
		setStatus(newStatus, -1);
	}

	/**
	 * A negative duration keeps the image until the status changes; a duration of zero or more
	 * removes it after that many seconds.
	 */
	public void setStatus(String newStatus, float duration) {
		if ((newStatus == null && this.status == null)
				|| (newStatus != null && newStatus.equals(this.status)))
			return;
		try {
			status = newStatus;
			if (statusImage != null) {
				statusImage.remove();
				statusImage = null;
			}
			// An empty string removes the current image without adding another.
			if (status != null && !status.isEmpty()) {
				statusImage = new VisImage(App.getDrawable(status));
				statusImage.setTouchable(Touchable.disabled);
				statusImage.setOrigin(Align.center);
				// Starting at scale 0 makes the badge grow in first, then pulse between 1 and 1.2
				// every half second for good.
				statusImage.setScale(0);
				statusImage.addAction(Actions.forever(Actions.sequence(
						Actions.scaleTo(1.2f, 1.2f, 0.25f),
						Actions.scaleTo(1, 1, 0.25f))));
				if (duration >= 0) {
					statusImage.addAction(Actions.sequence(Actions.delay(duration),
							Actions.removeActor()));
				}
				addActor(statusImage);
				updateStatusPosition(statusImage);
			}
		} catch (Exception e) {
			// Errors such as a failed drawable lookup are only printed; by then the status field
			// already holds the new value.
			e.printStackTrace();
		}
	}

	public void updateStatusPosition(VisImage image) {
		image.setPosition(0, 0, Align.center);
	}

	public void updateAttrPosition(String attr, Group attrContainer) {
		attrContainer.setPosition(0, 0, Align.center);
	}

	public void updateCalloutPosition(Group calloutContainer,
			VisImage calloutImage) {
		// Places the callout above the avatar by half its height plus 36 px, then shifts it so the
		// bubble stays inside the client area. For example, if the image's stage x is -20, the
		// container moves 20 px right.
		calloutContainer.setPosition(0, Player.avatarHSize + 36, Align.center);
		Vector2 sP = calloutImage.localToStageCoordinates(new Vector2(0, 0));
		if (sP.x < 0)
			calloutContainer.setX(calloutContainer.getX() - sP.x);
		if (sP.x + calloutImage.getWidth() > App.clientWidth)
			calloutContainer.setX(calloutContainer.getX()
					+ (App.clientWidth - (sP.x + calloutImage.getWidth())));
		if (sP.y < 0)
			calloutContainer.setY(calloutContainer.getY() - sP.y);
		if (sP.y + calloutImage.getHeight() > App.clientHeight)
			calloutContainer.setY(calloutContainer.getY()
					+ (App.clientHeight - (sP.y + calloutImage.getHeight())));
	}

	public void setAttr(String attr, String label, String beforeLabel,
			String afterLabel) {
		// The "bet" attribute goes to the bet slot instead of a badge. The amount is afterLabel
		// when it is present, otherwise label; label "200" with an empty afterLabel gives 200. A
		// non-numeric string throws NumberFormatException.
		if ("bet".equals(attr)) {
			int betAmt = Integer
					.valueOf(afterLabel == null || afterLabel.isEmpty() ? label
							: afterLabel);
			this.betSlot.setBetAmount(betAmt, null, 0.3f, 0.15f);
			return;
		}

		if (attrContainer != null) {
			attrContainer.remove();
			attrContainer = null;
		}
		// A null or empty attr only clears the existing badge.
		if (attr == null || attr.isEmpty())
			return;
		attrContainer = new Group();
		attrContainer.setTouchable(Touchable.disabled);
		updateAttrPosition(attr, attrContainer);

		VisImage image = new VisImage(App.getDrawable(attr));
		image.setOrigin(Align.center);
		attrContainer.addActor(image);

		VisLabel labelActor;
		if (label != null && !label.isEmpty()) {
			labelActor = new VisLabel(label, "b-x-large");
			labelActor.getColor().set(0xffff44ff);
			labelActor.pack();
			// The label is at least 56 px wide so short values still fill the pill.
			if (labelActor.getWidth() < 56) {
				labelActor.setWidth(56);
			}
			labelActor.setAlignment(Align.center);
			attrContainer.addActor(labelActor);

			// The icon sits left of centre and the label right of it, 4 px apart in total. The
			// background is 16 px wider than both together and 56 px tall, inserted at index 0
			// behind them.
			image.setPosition(
					-labelActor.getWidth() / 2 - 2,
					0, Align.center);
			labelActor.setPosition(image.getWidth() / 2 + 2,
					0, Align.center);

			NinePatchDrawable d = (NinePatchDrawable) App.getDrawable("box");
			VisImage bgImage = new VisImage(
					d.tint(new Color(0, 0, 0, 0.75f)));
			bgImage.setOrigin(Align.center);
			bgImage.setSize(image.getWidth()
					+ labelActor.getWidth() + 4f + 16f, 56);
			bgImage.setPosition(0, 0, Align.center);
			attrContainer.addActorAt(0, bgImage);
		} else {
			image.setPosition(0, 0, Align.center);
			labelActor = null;
		}
		
		addActor(attrContainer);
		
		SequenceAction action = Actions.sequence();
		// With an afterLabel, the badge grows to 1.5x in 0.5 s, swaps the label text to afterLabel
		// and shrinks back. A copy of beforeLabel floats 36 px up, fading to 0.75 alpha over 1.5 s
		// before it is removed. Without one, the badge jumps instantly to 4x and bounces back to
		// 1x over one second.
		if (afterLabel != null && !afterLabel.isEmpty()) {
			action.addAction(Actions.scaleTo(1.5f, 1.5f, 0.5f));
			final VisLabel pendingLabel = labelActor;
			action.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					// pendingLabel is null when no label was given; then only the floating
					// beforeLabel shows.
					if (pendingLabel != null) {
						pendingLabel.setText(afterLabel);
					}
					VisLabel tmpLabel = new VisLabel(beforeLabel, "b-x-large");
					tmpLabel.getColor().set(0xffff44ff);
					tmpLabel.pack();
					tmpLabel.setPosition(image.getWidth() / 2 + 2,
							0, Align.center);
					attrContainer.addActor(tmpLabel);
					
					tmpLabel.addAction(Actions.alpha(.75f, 1.5f));
					tmpLabel.addAction(Actions.sequence(Actions.moveTo(tmpLabel.getX(), 36, 1.5f),
							Actions.removeActor()));
				}

			}));
			action.addAction(Actions.scaleTo(1f, 1f, 0.5f));
		} else {
			action.addAction(Actions.scaleTo(4f, 4f));
			action.addAction(Actions.scaleTo(1f, 1f, 1f, Interpolation.bounceOut));
		}
		attrContainer.addAction(action);
	}

	/**
	 * An emoticon is shown as a status image that removes itself after 5 seconds.
	 */
	public void displayEmoticon(String emoticonType) {
		setStatus("emoticon" + emoticonType, 5);
	}

	public void displayCallout(String callout) {
		if (calloutContainer != null) {
			calloutContainer.remove();
			calloutContainer = null;
		}
		if (callout == null || callout.isEmpty())
			return;
		callout = callout.trim();
		// Text longer than 40 characters is cut to its first 40 and followed by "...".
		if (callout.length() > 40)
			callout = callout.substring(0, 40) + "...";
		calloutContainer = new Group();
		calloutContainer.setTouchable(Touchable.disabled);
		VisLabel calloutLabel = new VisLabel(callout, "small");
		VisImage calloutImage = new VisImage(App.getDrawable("callout_bg"));
		// Labels wider than 280 px wrap at 280; labels narrower than expectedW - 24 are widened to
		// that and centred, so the bubble is never narrower than the player.
		if(calloutLabel.getWidth() > 280) {
			calloutLabel.setWidth(280);
			calloutLabel.setWrap(true);
			calloutLabel.layout();
		} else if(calloutLabel.getWidth() < Player.expectedW - 24) {
			calloutLabel.setWidth(Player.expectedW - 24);
			calloutLabel.setAlignment(Align.center);
		}
		calloutImage.setSize(calloutLabel.getWidth() + 24, calloutLabel.getPrefHeight() + 16);
		calloutImage.setPosition(0, 0, Align.center);
		calloutLabel.setPosition(0, 0, Align.center);
		calloutContainer.addActor(calloutImage);
		calloutContainer.addActor(calloutLabel);
		addActor(calloutContainer);
		updateCalloutPosition(calloutContainer, calloutImage);
		// The callout stays for 6 seconds, fades over 0.5 s and removes itself.
		calloutContainer.addAction(Actions.sequence(Actions.delay(6f), Actions.alpha(0, 0.5f), Actions.removeActor()));
	}

	/**
	 * Called from a field initialiser, so an override runs before the subclass's own fields are
	 * set.
	 */
	public BetSlot createBetSlot() {
		return new BetSlot(App.getCPlayer().getCurrency());
	}

	public void setBetPosition(float x, float y) {
		betSlot.setPosition(x, y, Align.center);
		addActor(betSlot);
	}

	/**
	 * Zero shows nothing. A delta of -1500 shows "-" followed by formatMoney(1500). The label
	 * rises 48 px over 2 s, fades over 0.5 s and is removed.
	 */
	public void animateEarned(long delta) {
		if (delta == 0)
			return;
		Group container = new Group();
		String label = (delta > 0 ? "+" : "-") + StringUtil.formatMoney(Math.abs(delta));
		VisLabel earnLabel = new VisLabel(label, "b-xxx-large");
		earnLabel.pack();

		earnLabel.setPosition(-7, 0, Align.center);
		container.addActor(earnLabel);

		applyEarnPosition(container, earnLabel);

		container.addAction(Actions.sequence(
						Actions.moveTo(0, container.getY() + 48, 2), Actions.alpha(0, 0.5f),
						Actions.removeActor()));
		addActor(container);
	}

	protected void applyEarnPosition(Group container, VisLabel earnLabel) {
		container.setPosition(0, 64);
	}

	public boolean isInviteMode() {
		return inviteMode;
	}

	/**
	 * Also swaps the icon on an existing empty-seat button, so the change shows while the seat is
	 * empty.
	 */
	public void setInviteMode(boolean inviteMode) {
		this.inviteMode = inviteMode;
		if(button != null) {
			button.getStyle().imageUp = App.getDrawable(getButtonDrawable());
		}
	}

	private String getButtonDrawable() {
		return isInviteMode() ? "ic_add_user" : "ic_sit_down";
	}

	public VisLabel getPointLabel() {
		return pointLabel;
	}
	
	/**
	 * Empty hook called by setPlayer after the new player is placed; subclasses can move the
	 * avatar here.
	 */
	public void updatePlayerPosition() {
	}
	
	public DigitalCountdown getMatchCountdown() {
		return matchCountdown;
	}

	public int getNamePosition() {
		return namePosition;
	}

	/**
	 * Applies straight away to a seated player and to every later one, through setPlayer.
	 */
	public void setNamePosition(int namePosition) {
		this.namePosition = namePosition;
		if(player != null) {
			player.setNamePosition(namePosition);
		}
	}

	public int getBalancePosition() {
		return balancePosition;
	}

	public void setBalancePosition(int balancePosition) {
		this.balancePosition = balancePosition;
		if(player != null) {
			player.setBalancePosition(balancePosition);
		}
	}
}
