/*
 * Client-side base for a multiplayer game table. It keeps a fixed list of seat slots and mirrors
 * seat occupancy, ownership, turn timers and match state from server messages. It also shows
 * command buttons for the current state. On entry, createHandlers lists the table players and
 * brings the client mode in line with the target mode. load then fetches state definitions, table,
 * point and board data before doCreateHandlers registers the push handlers that destroyHandlers
 * later removes. Subclasses supply the slot type, the slot count, seat layout, board data decoding
 * and attribute display.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.KickCallback;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.Place;
import com.tellelor.game.place.RemotePlace;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.Player;
import com.tellelor.game.ui.PlayerData;
import com.tellelor.game.ui.TableChatBox;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generic over the seat type S, so lookups, handlers and debug helpers work on the subclass's
 * seats without casts. Seat ids are list indexes: createUI builds slots 0 to getNumberOfSlot()-1
 * in order, and server messages address seats by that byte.
 */
public abstract class AbstractGameTable<S extends AbstractTableSlot> extends RemotePlace {

	/**
	 * Slot id of the table owner, starting at 0. setOwner, the OWNER_CHANGED handler and
	 * updatePlayer (when it gets a new owner) change it and re-run updateSlotPosition.
	 */
	private byte ownerSlotId = 0;

	/**
	 * Null until createUI runs, and null again after destroyUI. In that window getSlot and
	 * getSlotByPlayerId return null.
	 */
	private ArrayList<S>	slots;
	/**
	 * State entered when a match starts for a seated client. loadStateData reads it right after
	 * the state list.
	 */
	private byte			beginStateId;
	/**
	 * Seat of the client player, or -1 while the client only watches. createUI resets it;
	 * GET_TABLE_DATA_EX and SLOT_IN_TABLE_CHANGED set it.
	 */
	private byte			cPlayerSlotId;
	/**
	 * Each loadStateData call rebuilds both lookups. They hold the same State objects, including
	 * the built-in viewTable state.
	 */
	private Map<Byte, State>	stateById;
	private Map<String, State>	stateByCode;
	/**
	 * Last non-null state passed to enterState. changeClientMode and the ownership handlers
	 * re-enter it to rebuild its buttons.
	 */
	private State			state;
	/**
	 * The by-position map holds the actors placed on the stage, one per position. The by-code map
	 * holds one button per command, including buttons kept only for lookup when several commands
	 * share a position.
	 */
	private Map<Byte, Actor>	stateButtonByPosition;
	private Map<String, Actor>	stateButtonByCommandCode;
	/**
	 * playing runs from START_MATCH, or a snapshot that reports play, until GAMEOVER.
	 * cplayerPlaying also needs the client to have held a seat at that point; close uses it to
	 * decide whether leaving is deferred.
	 */
	private boolean			playing;
	private boolean			cplayerPlaying;
	/**
	 * Set once a GET_TABLE_DATA_EX response has been applied. matchStarted passes it to
	 * loadBoardData as the changing flag.
	 */
	private boolean			loaded;

	/**
	 * Runs from the table-config menu item added in fillMenuItem, passing this table to the
	 * configuration form.
	 */
	private Callback showConfigCallback = new Callback() {
		@Override
		public void call() {
			findZone().tb.showConfigurationForm(AbstractGameTable.this);
		}
	};


	/**
	 * Match-start countdown widgets, created by showMatchCountdown and repositioned by layoutUI.
	 * The ready button exists only for a seated client, and removing matchCountdown also removes
	 * and nulls the button and the title.
	 */
	public MatchStartCountdown		matchCountdown = null;
	public VisTextButton			startImmediateButton = null;
	public VisLabel					startImmediateTitle = null;
	/**
	 * Result dialog of the last match. matchStarted hides it, so an old result does not stay over
	 * a new match.
	 */
	private AppDialog				matchResultDialog;
	
	public AbstractGameTable(String name, Place parent) {
		super(name, parent);
	}

	// return chat channel
	@Override
	public byte getChatChannel() {
		// showBroadcastMessage compares a message's type with this value to decide whether a chat
		// line also shows at a seat.
		return ChatBox.CHANNEL_TABLE;
	}
	
	// get the number of slots in a game table 
	public abstract byte getNumberOfSlot();
	
	// get a table slot
	@SuppressWarnings("unchecked")
	public S getSlot(byte slotId) {
		// Negative ids give null instead of an exception, as do ids past the last seat. Examples
		// are -1 for an unseated client and -2, the countdown marker in SET_TURN.
		if (slots == null || slotId < 0 || slotId >= slots.size()) return null;
		return slots.get(slotId);
	}
	
	// get slot by playerId
	@SuppressWarnings("unchecked")
	public S getSlotByPlayerId(long playerId) {
		// Linear scan in seat order; the first seat whose player has the id wins. A watcher with
		// no seat gives null.
		if (slots != null) {
			for (S slot : slots) {
				if (slot.getPlayer() != null && slot.getPlayer().getPlayerId() == playerId) {
					return slot;
				}
			}
		}
		return null;
	}
	
	// create ui resources
	@SuppressWarnings("unchecked")
	@Override
	public void createUI() throws Exception {
		// When super.createUI leaves ui null, no seats are made and slots stays null.
		super.createUI();
		if (ui == null) return;
		cPlayerSlotId = -1;
		// Seats go onto the stage and into the list in id order, which is what lets getSlot index
		// the list by slot id.
		slots = new ArrayList<S>(getNumberOfSlot());
		for (byte i = 0; i < getNumberOfSlot(); i++) {
			S slot = createTableSlot(i);
			ui.addActor(slot);
			slots.add(slot);
		}
		if (this.headline != null) {
			ui.addActor(this.headline); 
			// The headline is anchored at the top-right corner, 16 px in from the right edge. With
			// clientWidth 1280 it is 1280 - 280 - 32 = 968 px wide.
			headline.setSize(App.clientWidth - 280 - 32, headline.getPrefHeight());
			headline.setPosition(App.clientWidth - 16, App.clientHeight, Align.topRight);
		}
	}
	
	@Override
	public ChatBox createChatBox() throws Exception {
		// Table chat gets its own chat box, bound to the table channel.
		return new TableChatBox(getChatChannel());
	}
	
	@Override
	public void showBroadcastMessage(long playerId, String playerName, String content, int type) throws Exception {
		super.showBroadcastMessage(playerId, playerName, content, type);
		// A seated sender's table chat also shows as a callout, or its emoticon, at the seat.
		S slot = type == getChatChannel() ? getSlotByPlayerId(playerId) : null;
		// An emoticon message loses its prefix, so "emoticon#012" shows emoticon "012". Any other
		// content becomes a callout.
		if (slot != null && content.startsWith("emoticon#")) {
			slot.displayEmoticon(content.substring("emoticon#".length()));
		} else if (slot != null) {
			slot.displayCallout(content);
		}
	}
	
	@Override
	public void destroyUI() {
		// The seat list is dropped, and the next createUI builds fresh seats.
		super.destroyUI();
		if (slots != null) {
			slots = null;
		}
	}
	
	// create and return instance of table slot of specified class
	public abstract S createTableSlot(byte n);
	
	// layout table bounds - ui coordinates, slot placement, state buttons, etc
	@Override
	protected void layoutUI(boolean changingSize) throws Exception {
		// The countdown block is centred horizontally and shifted 48 px up when a ready button
		// shows. With clientHH 300 and a button, the title sits at y 412, the countdown at 336 and
		// the button at 220. These are the same offsets showMatchCountdown uses, so a resize keeps
		// them in place.
		float top = App.clientHH + 64;
		if (startImmediateButton != null) {
			top += 48;
		}
		if (startImmediateTitle != null) {
			startImmediateTitle.setPosition(App.clientHW, top, Align.center);
		}
		if (matchCountdown != null) {
			matchCountdown.setPosition(App.clientHW, top - 76, Align.center);
		}
		if (startImmediateButton != null) {
			startImmediateButton.setPosition(App.clientHW, top - 192, Align.center);
		}
		// Guide and chat buttons are chained to the right of the exit button, 16 px apart and
		// centred on its height. The chat button is only moved when a guide button exists.
		if (guideButton != null) {
			guideButton.setPosition(exitButton.getX() + exitButton.getWidth() + 16,
			                        exitButton.getY() + exitButton.getHeight()/2,
			                        Align.left);
			chatButton.setPosition(guideButton.getX() + guideButton.getWidth() + 16,
			                       guideButton.getY() + guideButton.getHeight()/2,
			                       Align.left);
		}
		// Seats are placed before the state buttons; both read the current client size.
		updateSlotPosition();
		updateStateButton();
	}
	
	@Override
	public void close(final Callback callback, boolean force) throws Exception {
		// Leaving is only deferred when more than one seat is taken. A lone player or an empty
		// table goes straight to super.close.
		if (getServedCount() > 1) {
			// A seated client in a running match toggles mode on each press and the table stays
			// open. Going from play to view shows the exit notice and the pressed exit icon; going
			// from view back to play cancels it.
			if (!force && getSlotByPlayerId(App.getCPlayer().getId()) != null && cplayerPlaying) {
				if (App.getCPlayer().getCurrentMode() == App.MODE_PLAY)
					changeClientMode(App.MODE_VIEW, new Callback() {
						@Override
						public void call() {
							displayNotification(App.getString("EXIT_PLAYING_TABLE"), 360);
							exitButton.clearChildren();
							exitButton.add(new VisImage("ic_exit_pr"));
						}
					});
				else
					changeClientMode(App.MODE_PLAY, new Callback() {
						@Override
						public void call() {
							displayNotification(App.getString("CANCEL_EXIT_TABLE"), 360);
							exitButton.clearChildren();
							exitButton.add(new VisImage("ic_exit"));
						}
					});
				return;
			} else if (App.getCPlayer().getCurrentMode() == App.MODE_PLAY) {
				changeClientMode(App.MODE_VIEW, new Callback() {
					@Override
					public void call() {
						displayNotification(App.getString("CHANGED_TO_VIEW_MODE"), 360);
					}
				});
				return;
			}
		}
		super.close(callback, force);
	}

	/**
	 * Counts occupied seats. It reads slots without a null check, so createUI must have run.
	 */
	public int getServedCount() {
		int count = 0;
		for (S slot : slots) {
			if (slot.getPlayer() != null) {
				count++;
			}
		}
		return count;
	}
	
	public void matchStarted(InboundMessage is) throws Exception {
		this.playing = true;
		// Fixed at match start from whether the client held a seat then. Later seat changes leave
		// it alone until GAMEOVER clears it.
		this.cplayerPlaying = cPlayerSlotId >= 0;
		if (matchResultDialog != null) {
			matchResultDialog.hide();
			matchResultDialog = null;
		}
		// Board data follows the match points in the same START_MATCH message, so the reads must
		// keep the server's field order.
		loadMatchStartedData(is);
	}
	
	protected void loadMatchStartedData(InboundMessage is) throws Exception {
		// Board data is only decoded while seats exist. loaded tells the subclass whether this
		// replaces a board already shown.
		if (slots != null) {
			loadBoardData(is, this.loaded);
		}
	}

	public void matchFinished(InboundMessage is, List slotResults, final String matchResult, long killBlindPoint) {
		// An empty or null result text shows no dialog. When one is shown, it is kept so the next
		// matchStarted can hide it.
		if (matchResult != null && !matchResult.equals("")) {
			final AppDialog dialog = new AppDialog(App.getString("ALERT"), true) {
				@Override
				protected void createUI(Table container) {
					// The result text comes from the server and goes through stripUserContent
					// before it is shown.
					String content = StringUtil.stripUserContent(matchResult);
					addButton("CANCEL", 0, null);
					UI.addDialogMessage(container, content, "default");
				}
			};
			App.showDialog(dialog);
			this.matchResultDialog = dialog;
		}
	}

	// fill board state to message
	public void fillBoardState(OutboundMessage os, Callback callback) throws Exception {
		// The base version writes nothing into os and runs the callback at once. fireStateCommand
		// sends its message only from inside that callback, so an override must call it after
		// writing, or the command never goes out.
		if (callback != null) {
			callback.call();
		}
	}
	
	// set owner slot id
	public void setOwner(byte ownerSlotId) {
		// Clears the owner flag on every seated player, then sets it on the new owner's seat. An
		// out-of-range id leaves no player marked as owner.
		this.ownerSlotId = ownerSlotId;
		if (slots != null) {
			for (S slot : slots) {
				if (slot.getPlayer() != null) {
					slot.getPlayer().setOwner(false);
				}
			}
		}
		S slot = getSlot(ownerSlotId);
		if (slot != null) {
			if (slot.getPlayer() != null) {
				slot.getPlayer().setOwner(true);
			}
		}
		updateSlotPosition();
	}
	
	public byte getOwnerSlotId() {
		return ownerSlotId;
	}

	// return client player slot id (-1 if C player is not in this table)
	public byte getCPlayerSlotId() {
		return cPlayerSlotId;
	}

	// set C player slot id
	public void setCPlayerSlotId(byte slotId) {
		// The same id returns early, so invite mode and layout are not redone. Every seat has
		// invite mode on while the client holds any seat, and off when the id is negative.
		if (slotId == cPlayerSlotId) return;
		this.cPlayerSlotId = slotId;
		if (slots != null) {
			for (S slot : slots) {
				slot.setInviteMode(cPlayerSlotId >= 0);
			}
		}
		updateSlotPosition();
	}

	// remove all players from table
	public void removeAllPlayers() throws Exception {
		// Clears each seat's player but leaves ownerSlotId and cPlayerSlotId as they are.
		// loadTableData sets the client seat right after.
		if (slots != null) {
			for (S slot : slots) {
				slot.setPlayer(null);
			}
		}
	}

	// update turn duration and match duration of the players in this table
	public void setTurn(byte slotId, long turnDuration, long ownerDuration) {
		// Cleared first, so it stays -1 unless a positive duration lands on an existing seat.
		this.currentTurnSlotId = -1;
		S slot = getSlot(slotId);
		// A zero duration on a real seat stops only that seat's timer. A zero duration on a
		// missing seat takes the else branch: all timers stop and none is set.
		if (slot != null && turnDuration == 0) {
			slot.stopCountdown();
		} else {
			// reset all timers in all slots
			if (slots != null) {
				for (S _slot : slots) {
					_slot.stopCountdown();
				}
			}
			// The named seat becomes the current turn seat even when it is empty. Only an occupied
			// seat gets the turn timer, plus the match timer when ownerDuration is above zero.
			if (turnDuration > 0) {
				// positive turn duration - normal counting
				if (slot != null) {
					if (slot.getPlayer() != null) {
						slot.setTurnDuration(turnDuration);
						if (ownerDuration > 0) {
							slot.setMatchDuration(ownerDuration);
						}
					}
					this.currentTurnSlotId = slotId;
				} else {
					// no active player means a game-wide duration
					if (slots != null) {
						for (S _slot : slots) {
							if (_slot.getPlayer() != null) {
								_slot.setTurnDuration(turnDuration);
								if (ownerDuration > 0) {
									_slot.setMatchDuration(ownerDuration);
								}
							}
						}
					}
				}
			} else if (turnDuration < 0) {
				// negative value applies the duration to all other players
				if (slots != null) {
					// Example: -15000 on seat 2 gives every other occupied seat a 15000 ms timer.
					// Seat 2's timer stays stopped, and no seat becomes the turn seat.
					for (S _slot : slots) {
						if (_slot.getPlayer() != null && _slot != slot) {
							_slot.setTurnDuration(-turnDuration);
							if (ownerDuration > 0) {
								_slot.setMatchDuration(ownerDuration);
							}
						}
					}
				}
			}
		}
	}

	// update player info
	public Player updatePlayer(byte slotId, long playerId, String fullName,
			boolean male, String avatar, short avatarId,
			long chipBalance, byte level, long starBalance, long score, 
			boolean owner)
					throws Exception {
		S slot = getSlot(slotId);
		// Unknown seats give null. A true owner flag only moves ownerSlotId and re-runs the
		// layout; other players' owner flags are not touched here.
		if (slot == null) return null;
		if (owner && this.ownerSlotId != slotId) {
			this.ownerSlotId = slotId;
			updateSlotPosition();
		}
		// The seat method takes score and level before the chip and star balances, an order that
		// differs from this method's parameters.
		return slot.updatePlayer(playerId, fullName, male, avatar, avatarId, score, 
				level, chipBalance, starBalance, owner);
	}

	// load table data
	private void load() throws Exception {
		// Requests the full table snapshot. Sections are read strictly in order; states come first
		// because loadTableData looks up its current state in stateById.
		OutboundMessage os = new OutboundMessage("GET_TABLE_DATA_EX");
		os.writeAscii(""); // table info
		App.send(os, new ResponseProcessor() {
			@Override
			public void process(InboundMessage is) throws Exception {
				loadStateData(is);
				loadTableData(is);
				loadPlayerMatchPoint(is);
				loadBoardData(is, false);
				is.readByte(); // ignored
				is.readByte(); // ignored
				// Attributes arrive as a count, then ASCII key and string value pairs, and the
				// LinkedHashMap keeps the server's order. A read failure is reported and the load
				// carries on.
				Map<String, String> tableAttrs = new LinkedHashMap<String, String>();
				try {
					byte attrCount = is.readByte();
					for (byte i = 0; i < attrCount; i++) {
						tableAttrs.put(is.readAscii(), is.readString());
					}
					App.getCPlayer().setTableAttrs(tableAttrs);
				} catch (Exception e) {
					App.handleException(e);
				}
				// updateTableAttrs runs even after a failed attribute read. Push handlers are
				// registered only after a snapshot is applied, and each load, including the one
				// from reactivate, registers them again.
				updateTableAttrs();
				loaded = true;
				doCreateHandlers();
			}
		}, true, true);
	}
	
	@Override
	public void createHandlers() throws Exception {
		// After the base handlers, the order is: list the table players, bring the client mode in
		// line with the target mode, then load the snapshot.
		super.createHandlers();
		App.send(new OutboundMessage("LIST_TABLE_PLAYER"), new ResponseProcessor() {
			@Override
			public void process(InboundMessage is) throws Exception {
				// Each record holds: id, name, a gender byte (1 means male), chip, star, score, a
				// short level narrowed to byte, avatar, avatar id, and a mode byte where play mode
				// counts as online.
				short playerCount = is.readShort();
				for (short i = 0; i < playerCount; i++) {
					PlayerData player = new PlayerData();
					player.setPlayerId(is.readLong());
					player.setFullName(is.readString());
					player.setMale(is.readByte() == 1);
					player.setChipBalance(is.readLong());
					player.setStarBalance(is.readLong());
					player.setScore(is.readLong());
					player.setLevel((byte)is.readShort());
					player.setAvatar(is.readAscii());
					player.setAvatarId(is.readShort());
					player.setOnline(is.readByte() == App.MODE_PLAY);
					// Every listed player is passed with the first slot id past the seats, so it is
					// kept in tablePlayers as a table player rather than seated.
					playerEntered(getNumberOfSlot(), player);
				}
				CPlayer cplayer = App.getCPlayer();
				// When the target mode differs, the snapshot is requested only after
				// SET_CLIENT_MODE is answered, so it is read under the new mode.
				if (cplayer.getTargetMode() != cplayer.getCurrentMode()) {
					changeClientMode(cplayer.getTargetMode(), new Callback() {
						@Override
						public void call() throws Exception {
							load();
						}
					});
				} else {
					load();
				}
			}
		}, false, false);
	}
	
	/**
	 * Sends SET_CLIENT_MODE. On the reply it records the mode, rebuilds and repositions the
	 * current state's buttons, then runs the callback; a null callback is allowed.
	 */
	public void changeClientMode(final byte mode, final Callback callback) throws Exception {
		OutboundMessage os = new OutboundMessage("SET_CLIENT_MODE");
		os.writeByte(mode);
		App.send(os, new ResponseProcessor() {
			@Override
			public void process(InboundMessage is) throws Exception {
				App.getCPlayer().setCurrentMode(mode);
				if (state != null) {
					enterState(state);
					updateStateButton();
				}
				if (callback != null) {
					callback.call();
				}
			}
		}, false, true);
	}
	
	/**
	 * Registers push handlers for live table events, and destroyHandlers removes the same names.
	 * Messages name seats by slot id, and ids with no seat are read but otherwise skipped.
	 */
	public void doCreateHandlers() {
		App.instance.ws.registerHandler("SET_PLAYER_POINT", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// Both fields are read before the seat lookup, so an unknown seat still leaves the
				// stream in step.
				final byte slotId = is.readByte();
				final int point = is.readInt();
				S slot = getSlot(slotId);
				if (slot != null) {
					slot.setPoint(point);
				}
			}
		});
		App.instance.ws.registerHandler("ANIMATE_EARNED", new RequestHandler() {
			@Override
			public void handle(final String cmd, InboundMessage is) throws Exception {
				final byte slotId = is.readByte();
				final int value = is.readInt();
				S slot = getSlot(slotId);
				if (slot != null) {
					slot.animateEarned(value);
				}
			}
		});
		App.instance.ws.registerHandler("SET_PLAYER_STATUS", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				final byte slotId = is.readByte();
				final String status = is.readAscii();
				S slot = getSlot(slotId);
				if (slot != null) {
					slot.setStatus(status);
				}
			}
		});
		App.instance.ws.registerHandler("KICK_PLAYER", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				is.readByte(); // ignored
				final String content = is.readString();
				// A kicked client leaves however many seats are taken.
				AbstractGameTable.super.close(new Callback() {
					@Override
					public void call() {
						// The kick reason is alerted only after the close completes, and only when
						// it is non-empty.
						if (content != null && !content.equals("")) {
							UI.alert(content, UI.ALERT_GENERAL);
						}
					}
				}, false);
			}
		});
		App.instance.ws.registerHandler("ENTER_STATE", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// An unknown state id gives null. That removes all state buttons but keeps the
				// previous state as current.
				byte stateId = is.readByte();
				State state = stateById.get(stateId);
				enterState(state);
				updateStateButton();
			}
		});
		App.instance.ws.registerHandler("SET_TURN", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				final byte slotId = is.readByte();
				final short turnSeconds = is.readShort();
				// Slot id -2 carries no owner duration: positive seconds start the countdown, and
				// zero or less hides it. Other ids carry a second short. Both values go from
				// seconds to milliseconds, so 15 becomes 15000.
				if (slotId == -2) {
					// match start countdown
					if (turnSeconds > 0) {
						showMatchCountdown(turnSeconds*1000);
					} else {
						hideMatchCountdown();
					}
				} else {
					final short ownerSeconds = is.readShort();
					setTurn(slotId, turnSeconds*1000, ownerSeconds*1000);
				}
			}
		});
		App.instance.ws.registerHandler("SLOT_IN_TABLE_CHANGED", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// The field order here differs from the other player records. An empty name marks
				// the seat as vacated.
				String fullName = is.readString();
				byte slotId = is.readByte();
				long starBalance = is.readLong();
				long chipBalance = is.readLong();
				byte level = is.readByte();
				short avatarId = is.readShort();
				String avatar = is.readAscii();
				boolean male = is.readByte() == 1;
				boolean owner = is.readByte() == 1;
				long playerId = is.readLong();
				long score = is.readLong();
				S slot = getSlot(slotId);
				if (slot != null) {
					final CPlayer cplayer = App.getCPlayer();
					// A message with the client's own id puts the client in that seat. An empty
					// name on the client's current seat means it left, so the client becomes a
					// watcher and its countdown is removed.
					if (cplayer.getId() == playerId) {
						setCPlayerSlotId(slotId);
					} else if (fullName.equals("") && cPlayerSlotId >= 0
							&& cPlayerSlotId == slotId) { 
						// client player left this slot, clear client player slot id
						setCPlayerSlotId((byte)-1);
						hideMatchCountdown();
					}
					// divergentOwner decides whether buttons are rebuilt. It is set when a
					// replacing player arrives as owner, or when the existing player newly becomes
					// owner; filling an empty seat never sets it.
					boolean divergentOwner = false;
					if (slot.getPlayer() == null) {
						// no player, just player entered
						App.playSound("ready");
					} else if (slot.getPlayer().getPlayerId() != playerId) {
						// player is replaced
						App.playSound("door_close");
						// Clearing the old player first makes updatePlayer start from an empty
						// seat rather than merge into the previous player.
						slot.setPlayer(null);
						divergentOwner = owner; 
					} else if (owner && !slot.getPlayer().isOwner()) {
						// owner changed
						divergentOwner = true;
					}
					slot.updatePlayer(playerId, fullName, male, avatar, avatarId, score, 
							level, chipBalance, starBalance, owner);
					// A seat reported as owner clears the flag on every other seated player, so at
					// most one owner stays flagged.
					if (owner && slots != null) {
						// reset owner property in all other players of this table
						for (AbstractTableSlot _slot : slots) {
							if (_slot != slot && _slot.getPlayer() != null) {
								_slot.getPlayer().setOwner(false);
							}
						}
					}
					if (divergentOwner) {
						if (state != null) {
							enterState(state);
							updateStateButton();
						}
					}
				}
			}
		});
		App.instance.ws.registerHandler("OWNER_CHANGED", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// Each seated player's owner flag becomes whether its seat matches, so an id with
				// no seat clears every flag.
				byte slotId = is.readByte();
				ownerSlotId = slotId;
				if (slots != null) {
					// broadcast new owner to all players
					for (S _slot : slots) {
						if (_slot.getPlayer() != null) {
							_slot.getPlayer().setOwner(_slot.getId() == slotId);
						}
					}
				}
				updateSlotPosition();
				if (state != null) {
					enterState(state);
					updateStateButton();
				}
			}
		});
		
		App.instance.ws.registerHandler("START_MATCH", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// Order matters. The countdown is hidden and each seat's status is reset, with its
				// match timer set to -1. Match points, then board data, are read from this
				// message. Finally the begin state is entered for a seated client, or viewTable
				// for a watcher.
				hideMatchCountdown();
				if (slots != null) {
					for (AbstractTableSlot slot : slots) {
						slot.setStatus(null);
						slot.setMatchDuration(-1L);
					}
				}
				App.playSound("start_match");
				loadPlayerMatchPoint(is);
				matchStarted(is);
				if (getCPlayerSlotId() >= 0) {
					enterState(stateById.get(beginStateId));
				} else {
					enterState(stateByCode.get("viewTable"));
				}
				updateStateButton();
			}
		});
		
		App.instance.ws.registerHandler("GAMEOVER", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// Cleared first, so matchFinished, presentMyGrade and any overrides see no match
				// in progress.
				playing = false;
				cplayerPlaying = false;
				List slotResults = new LinkedList();
				// Stays -1 unless the client's own player appears in the results, so a watcher
				// always ends with -1.
				byte myGrade = -1;
				long cplayerId = App.getCPlayer().getId();
				byte slotCount = is.readByte();
				// Each result holds a slot id, a grade byte and a long earned value. Every result
				// is collected, but only known seats get a status and an animation.
				for (byte i = 0; i < slotCount; i++) {
					byte slotId = is.readByte();
					byte grade = is.readByte();
					long earnedValue = is.readLong();
					slotResults.add(new SlotResult(slotId, grade, earnedValue));
					S slot = getSlot(slotId);
					if (slot != null) {
						Player player = slot.getPlayer();
						if (player != null) {
							player.unfade(); // unfade first if necessary
							if (cplayerId == player.getPlayerId()) {
								myGrade = grade;
							}
						}
						showSlotEnding(slot, grade, earnedValue);
					}
				}
				// The result text and one more long follow the per-seat list; both go to
				// matchFinished.
				final String matchResult = is.readString();
				long killBlindPoint = is.readLong();
				matchFinished(is, slotResults, matchResult, killBlindPoint);
				if (getCPlayerSlotId() >= 0) {
					enterState(stateByCode.get("waitStart"));
				} else {
					enterState(stateByCode.get("viewTable"));
				}
				updateStateButton();
				// play result sound
				if (myGrade == 10) {
					App.playSound("draw");
				} else if (myGrade == 11) {
					App.playSound("win");
				} else if (myGrade == 12) {
					App.playSound("lost");
				} else if (myGrade == 1 || myGrade > 4) {
					App.playSound("win");
				} else if (myGrade < 0) {
					App.playSound("completed");
				} else {
					App.playSound("lost");
				}
				presentMyGrade(myGrade);
			}
		});

		App.instance.ws.registerHandler("CONFIG", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// The new map is handed to the client player. updateTableAttrs runs only when
				// getTableAttrs is non-empty afterwards.
				byte attrCount = is.readByte();
				final Map<String, String> attrs = new LinkedHashMap<String, String>();
				for (byte i = 0; i < attrCount; i++) {
					attrs.put(is.readAscii(), is.readString());
				}
				App.getCPlayer().setTableAttrs(attrs);
				if (!App.getCPlayer().getTableAttrs().isEmpty()) {
					updateTableAttrs();
				}
			}
		});
		
		App.instance.ws.registerHandler("PLAYER_ENTERED", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				// The layout differs from LIST_TABLE_PLAYER: avatar id and level arrive as 4-byte
				// ints narrowed by cast to short and byte, and star balance comes last.
				byte slotId = is.readByte();
				PlayerData player = new PlayerData();
				player.setPlayerId(is.readLong());
				player.setFullName(is.readString());
				player.setChipBalance(is.readLong());
				player.setScore(is.readLong());
				player.setAvatar(is.readAscii());
				player.setAvatarId((short)is.readInt());
				player.setLevel((byte)is.readInt());
				// check mode for vip tables
				player.setOnline(is.readByte() == App.MODE_PLAY);
				player.setStarBalance(is.readLong());
				playerEntered(slotId, player);
			}
		});
		
		App.instance.ws.registerHandler("PLAYER_EXITED", new RequestHandler() {
			@Override
			public void handle(String cmd, InboundMessage is) throws Exception {
				byte slotId = is.readByte();
				long playerId = is.readLong();
				// Seat slots are ignored here. Only table players tracked in tablePlayers are
				// removed.
				if (slotId >= getNumberOfSlot()) {
					// The exit listener fires only for a tracked player. Removing an untracked id
					// from the map does nothing.
					if (tablePlayers.containsKey(playerId)) {
						handleTablePlayerExited(playerId);
					}
					tablePlayers.remove(playerId);
				}
			}
		});
	}

	/**
	 * The client's own entry only refreshes its balances and is never tracked. For others, only
	 * ids past the seats are tracked. A repeat entry fires exited then entered, so listeners see a
	 * replacement, and the LinkedHashMap keeps the player's first position. Ids below
	 * getNumberOfSlot are left alone here.
	 */
	protected void playerEntered(byte slotId, PlayerData player) throws Exception {
		if (player.getPlayerId() == App.getCPlayer().getId()) {
			App.getCPlayer().setChipBalance(player.getChipBalance());
			App.getCPlayer().setStarBalance(player.getStarBalance());
		} else {
			if (slotId >= getNumberOfSlot()) {
				if (tablePlayers.containsKey(player.getPlayerId())) {
					handleTablePlayerExited(player.getPlayerId());
				} 
				handleTablePlayerEntered(player);
				tablePlayers.put(player.getPlayerId(), player);
			}
		}
	}
	
	// present slot ending result
	protected void showSlotEnding(S slot, byte grade, long earnedValue) {
		// The status becomes "grade" plus the grade, so grade 2 gives "grade2", unless an override
		// returns false. The earned value animates either way.
		if (shouldShowPlayerStatusOnGameOver()) {
			slot.setStatus("grade" + grade);
		} else {
			slot.setStatus(null);
		}
		slot.animateEarned(earnedValue);
	}
	
	public boolean shouldShowPlayerStatusOnGameOver() {
		return true;
	}
	
	@Override
	public void destroyHandlers() {
		// Must unregister every name registered in doCreateHandlers.
		super.destroyHandlers();
		App.instance.ws.unregisterHandler("SET_PLAYER_POINT");
		App.instance.ws.unregisterHandler("ANIMATE_EARNED");
		App.instance.ws.unregisterHandler("SET_PLAYER_STATUS");
		App.instance.ws.unregisterHandler("KICK_PLAYER");
		App.instance.ws.unregisterHandler("ENTER_STATE");
		App.instance.ws.unregisterHandler("SET_TURN");
		App.instance.ws.unregisterHandler("SLOT_IN_TABLE_CHANGED");
		App.instance.ws.unregisterHandler("OWNER_CHANGED");
		App.instance.ws.unregisterHandler("START_MATCH");
		App.instance.ws.unregisterHandler("GAMEOVER");
		App.instance.ws.unregisterHandler("CONFIG");
		App.instance.ws.unregisterHandler("PLAYER_ENTERED");
		App.instance.ws.unregisterHandler("PLAYER_EXITED");
	}

	/**
	 * Reads a count, then for each state its id, code, one more byte and its commands. Every
	 * command waits for a result; the other two flags are true when their byte is 1.
	 */
	public void loadStateData(InboundMessage is) throws Exception {
		this.stateById = new HashMap<Byte, State>();
		this.stateByCode = new HashMap<String, State>();
		byte stateCount = is.readByte();
		for (byte i = 0; i < stateCount; i++) {
			State state = new State(is.readByte(), is.readAscii(), is.readByte());
			byte commandCount = is.readByte();
			for (byte j = 0; j < commandCount; j++) {
				byte position = is.readByte();
				String code = is.readAscii();
				String name = is.readString();
				StateCommand command = new StateCommand(position, code, name);
				command.waitResult = true;
				command.fillBoardState = is.readByte() == 1;
				command.takeConfirmation = is.readByte() == 1;
				state.commands.add(command);
			}
			stateById.put(state.id, state);
			stateByCode.put(state.code, state);
		}
		// The begin state id follows the list. The built-in viewTable state (id 1, no commands) is
		// put last, so it takes the place of any server state with id 1 or code viewTable in the
		// matching map.
		beginStateId = is.readByte();
		State viewState = new State((byte)1, "viewTable", (byte)1);
		stateById.put(viewState.id, viewState);
		stateByCode.put(viewState.code, viewState);
		
		// pre-calculate commandsByPosition
		for (State _state : stateById.values()) {
			_state.commandsByPosition = new HashMap<Byte, List<StateCommand>>();
			List<StateCommand> commands;
			for (byte i = 0; i < _state.commands.size(); i++) {
				StateCommand command = _state.commands.get(i);
				commands = _state.commandsByPosition.get(command.position);
				if (commands == null) {
					commands = new LinkedList<StateCommand>();
					_state.commandsByPosition.put(command.position, commands);
				}
				commands.add(command);
			}
		}
	}
	
	public void loadTableData(InboundMessage is) throws Exception {
		// remove all player and reset owner
		removeAllPlayers();
		// Snapshot layout: the client seat, a playing byte, then the player count and records.
		// After those come the current turn seat, the turn and owner seconds, and the state id.
		setCPlayerSlotId(is.readByte());
		playing = is.readByte() == 1;
		// Needs both a running match and a client seat.
		cplayerPlaying = playing && cPlayerSlotId >= 0;
		byte playerCount = is.readByte();
		for (byte i = 0; i < playerCount; i++) {
			byte slotId = is.readByte();
			long playerId = is.readLong();
			String fullName = is.readString();
			short avatarId = is.readShort();
			String avatar = is.readAscii();
			boolean male = is.readByte() == 1;
			long starBalance = is.readLong();
			long score = is.readLong();
			long chipBalance = is.readLong();
			byte level = is.readByte();
			boolean owner = is.readByte() == 1;
			updatePlayer(slotId, playerId, fullName, male, 
					avatar, avatarId, chipBalance, 
					level, starBalance, score, 
					owner);
		}
		byte currentSlotId = is.readByte();
		// Seconds arrive as shorts and become milliseconds. setTurn runs only for a positive turn
		// duration, so zero leaves every timer as it was.
		long turnDuration = is.readShort()*1000;
		long ownerDuration = is.readShort()*1000;
		if (turnDuration > 0) {
			setTurn(currentSlotId, turnDuration, ownerDuration);
		}
		byte stateId = is.readByte();
		// stateById must already be filled by loadStateData.
		State state = stateById.get(stateId);
		enterState(state);
		updateStateButton();
	}
	
	public void loadPlayerMatchPoint(InboundMessage is) throws Exception {
		// A count, then pairs of slot id and int point. Both the snapshot and START_MATCH use this
		// layout.
		byte slotCount = is.readByte();
		for (byte i = 0; i < slotCount; i++) {
			byte slotId = is.readByte();
			int point = is.readInt();
			S slot = getSlot(slotId);
			if (slot != null) {
				slot.setPoint(point);
			}
		}
	}
	
	// override this function to handle table data load event
	public abstract void loadBoardData(InboundMessage is, boolean changing) throws Exception;
	
	/**
	 * Removes every old button from the stage, including those kept only by command code, then
	 * starts fresh maps. A null state stops there: no buttons, and the current state is unchanged.
	 */
	public void enterState(State state) {
		if (stateButtonByCommandCode != null) {
			for (Actor actor : stateButtonByCommandCode.values()) {
				actor.remove();
			}
		}
		if (stateButtonByPosition != null) {
			for (Actor actor : stateButtonByPosition.values()) {
				actor.remove();
			}
		}
		this.stateButtonByCommandCode = new HashMap<String, Actor>();
		this.stateButtonByPosition = new HashMap<Byte, Actor>();
		if (state == null) return;
		this.state = state;
		
		for (Map.Entry<Byte, List<StateCommand>> entry : state.commandsByPosition.entrySet()) {
			Byte position = entry.getKey();
			List<StateCommand> commands = entry.getValue();
			Actor button = createStateButton(position, commands);
			stateButtonByPosition.put(position, button);
			// Without a stage the buttons are built and indexed but not shown.
			if (ui != null) {
				ui.addActor(button);
			}
		}
	}
	
	public void updateStateButton() {
		// Only positions 1 and 2 are placed, bottom-right and 12 px up. With clientWidth 1280,
		// position 2's right edge is at 1260 and position 1's at 1176. Other positions keep their
		// default placement.
		Map<Byte, Actor> stateButtons = getStateButtonByPosition();
		if (stateButtons != null) {
			Actor actor;
			actor = stateButtons.get((byte) 1);
			if (actor != null) {
				actor.setPosition(App.clientWidth - 20 - 64 - 20, 12, Align.bottomRight);
			}
			actor = stateButtons.get((byte) 2);
			if (actor != null) { 
				actor.setPosition(App.clientWidth - 20, 12, Align.bottomRight);
			}
		}
	}

	public Actor createStateButton(byte position, final List<StateCommand> commands) {
		// Every command gets its own button, registered by code. A single command returns that
		// button directly. With two or more, those buttons stay off the stage, and a group button
		// titled by getCommandTitle(null, null) opens showButtonGroup instead.
		for (final StateCommand command : commands) {
			Actor button = createStateButton(position, command, new Callback() {
				@Override
				public void call() throws Exception {
					fireStateCommand(command);
				}
			}, getStateButtonStyle(position, command.code));
			stateButtonByCommandCode.put(command.code, button);
			if (commands.size() == 1) {
				return button;
			}
		}
		return App.createTextButton(getCommandTitle(null, null),
				getStateButtonStyle(position, null), new Callback() {
			@Override
			public void call() {
				showButtonGroup(commands);
			}
		});
	}
	
	public String getCommandTitle(String commandCode, String commandName) {
		return commandName;
	}
	
	public String getStateButtonStyle(byte position, String commandCode) {
		return "ingame";
	}
	
	public Actor createStateButton(byte position,
			final StateCommand command, 
			final Callback callback, 
			String style) {
		return App.createTextButton(getCommandTitle(command.code, command.name),
				style, callback);
	}

	/**
	 * Maps a command code to the outbound message name; the default sends the code unchanged.
	 */
	protected String translateStateCommand(String commandCode) {
		return commandCode;
	}
	
	public void fireStateCommand(final StateCommand command) throws Exception {
		// A local action takes the place of sending: it runs and nothing goes to the server.
		if (command.action != null) {
			command.action.call();
			return;
		}
		if (command.code.equals("")) return;
		final OutboundMessage os = new OutboundMessage(translateStateCommand(command.code));
		Callback callback = new Callback() {
			@Override
			public void call() {
				ResponseHandler responseHandler = null;
				// Commands built by loadStateData always wait, so they get a
				// DefaultResponseHandler.
				if (command.waitResult) {
					responseHandler = new DefaultResponseHandler();
				}
				if (command.takeConfirmation) {
					// The title comes from the string key "COMMAND_" plus the code. When the
					// lookup gives an empty string or the key itself, the command name is used
					// instead. The title replaces <%p> in CONFIRM_COMMAND, and the message goes
					// out only if the user confirms.
					String title = "COMMAND_" + command.code;
					String titleText = App.getString(title);
					if (titleText.equals("") || titleText.equals(title)) {
						titleText = command.name;
					}
					String question = StringUtil.replaceAll(App.getString("CONFIRM_COMMAND"), "<%p>", titleText);
					final ResponseHandler _responseHandler = responseHandler;
					UI.confirm(question, "OK", "CANCEL", new Callback() {
						@Override
						public void call() {
							App.send(os, _responseHandler, true, true);
						}
					});
				} else {
					App.send(os, responseHandler, true, true);
				}
			}
		};
		// With fillBoardState set, sending waits until fillBoardState has filled os and run the
		// callback.
		if (command.fillBoardState) {
			this.fillBoardState(os, callback);
		} else {
			callback.call();
		}
	}
	
	public void showButtonGroup(final List<StateCommand> commands) {
		// One 192 by 61 button per command; each hides the dialog before firing its command.
		App.showDialog(new AppDialog(App.getString("SELECT_COMMAND"), true) {
			@Override
			protected void createUI(Table container) {
				for (final StateCommand command : commands) {
					Actor button = App.createTextButton(command.name, "btn_blue", new Callback() {
						@Override
						public void call() throws Exception {
							hide();
							fireStateCommand(command);
						}
					});
					getContentTable().add(button).size(192, 61).row();
				}
			}
		});
	}

	public State getState() {
		return state;
	}
	
	public Map<String, Actor> getStateButtonByCommandCode() {
		return stateButtonByCommandCode;
	}
	
	public Map<Byte, Actor> getStateButtonByPosition() {
		return stateButtonByPosition;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean currentPlayerIsTableOwner() {
		S slot = getSlotByPlayerId(App.getCPlayer().getId());
		// True only when the client is seated and its player carries the owner flag.
		return slot != null && slot.getPlayer() != null && slot.getPlayer().isOwner();
	}
	
	@Override
	public void handleBalanceChange(byte slotId, long chipBalance, long starBalance,
	                                long chipHoldBalance, long starHoldBalance) {
		super.handleBalanceChange(slotId, chipBalance, starBalance, chipHoldBalance, starHoldBalance);
		S slot = getSlot(slotId);
		if (slot != null && slot.getPlayer() != null) {
			slot.getPlayer().setChipBalance(chipBalance);
			slot.getPlayer().setStarBalance(starBalance);
			// For the client's own seat, the balances, including hold balances, are also copied to
			// the client player.
			if (slot.getPlayer().getPlayerId() == App.getCPlayer().getId()) {
				App.getCPlayer().setChipBalance(chipBalance);
				App.getCPlayer().setStarBalance(starBalance);
				App.getCPlayer().setChipHoldBalance(chipHoldBalance);
				App.getCPlayer().setStarHoldBalance(starHoldBalance);
			}
		}
	}
	
	public void hideMatchCountdown() {
		// Without a stage this returns early and leaves matchCountdown as it is.
		if (ui == null) return;
		if (matchCountdown != null) {
			// remove is overridden in showMatchCountdown to also take down the ready button and
			// the title.
			matchCountdown.remove();
		}
		matchCountdown = null;
	}
	
	// convenient result presenting method
	protected void presentMyGrade(byte grade) {
		// do nothing
	}
	
	// show count down for next match
	public void showMatchCountdown(long countdownValue) {
		if (ui == null) return;
		// Any previous countdown is cleared first. The value is in milliseconds; SET_TURN passes
		// seconds times 1000.
		hideMatchCountdown();

		startImmediateTitle = new VisLabel(App.getString("MATCH_CD_TITLE"),
				new VHSkin.LabelStyle().fontColor(new Color(0xeeb32cff)).font(VisUI.getSkin().getFont("b-xx-large")));

		matchCountdown = new MatchStartCountdown(countdownValue) {
			@Override
			public boolean remove() {
				if (startImmediateButton != null) {
					startImmediateButton.remove();
					startImmediateButton = null;
				}
				if (startImmediateTitle != null) {
					startImmediateTitle.remove();
					startImmediateTitle = null;
				}
				return super.remove();
			}
		};
		// Only a seated client gets a ready button. The SET_READY reply removes just the button;
		// the title and countdown stay.
		S slot = getSlotByPlayerId(App.getCPlayer().getId());
		if (slot != null && slot.getPlayer() != null) {
			startImmediateButton = App.createTextButton(App.getString("READY"), "btn_ready",
					new Callback() {
						@Override
						public void call() {
							App.send(new OutboundMessage("SET_READY"), new ResponseProcessor() {
								@Override
								public void process(InboundMessage is) {
									if (startImmediateButton != null) {
										startImmediateButton.remove();
										startImmediateButton = null;
									}
								}
							}, true, true);
						}
					});
		} else {
			startImmediateButton = null;
		}
		// Uses the same offsets as layoutUI.
		float top = App.clientHH + 64;
		if (startImmediateButton != null) {
			top += 48;
		}
		startImmediateTitle.setPosition(App.clientHW, top, Align.center);
		matchCountdown.setPosition(App.clientHW, top - 76, Align.center);
		ui.addActor(startImmediateTitle);
		ui.addActor(matchCountdown);
		if (startImmediateButton != null) {
			startImmediateButton.setPosition(App.clientHW, top - 192, Align.center);
			ui.addActor(startImmediateButton);
		}
	}
	
	public ArrayList<S> getSlots() {
		return slots;
	}

	@Override
	public String getHeadLineChannel() {
		return null;
	}
	
	/**
	 * Listeners notified when players past the seats enter or leave.
	 */
	private ArgCallback<PlayerData> tablePlayerEnteredHandler;
	private ArgCallback<Long> tablePlayerExitedHandler;
	/**
	 * Holds only other players listed with slot ids past the seats, in arrival order; the client's
	 * own id is never added.
	 */
	private LinkedHashMap<Long, PlayerData> tablePlayers = new LinkedHashMap<Long, PlayerData>();

	public ArgCallback<PlayerData> getTablePlayerEnteredHandler() {
		return tablePlayerEnteredHandler;
	}

	public void setTablePlayerEnteredHandler(ArgCallback<PlayerData> tablePlayerEnteredHandler) {
		this.tablePlayerEnteredHandler = tablePlayerEnteredHandler;
	}

	public ArgCallback<Long> getTablePlayerExitedHandler() {
		return tablePlayerExitedHandler;
	}

	public void setTablePlayerExitedHandler(ArgCallback<Long> tablePlayerExitedHandler) {
		this.tablePlayerExitedHandler = tablePlayerExitedHandler;
	}

	protected void handleTablePlayerEntered(PlayerData player) throws Exception {
		if (tablePlayerEnteredHandler != null) {
			tablePlayerEnteredHandler.call(player);
		}
	}
	
	protected void handleTablePlayerExited(long playerId) throws Exception {
		if (tablePlayerExitedHandler != null) {
			tablePlayerExitedHandler.call(playerId);
		}
	}
	
	public LinkedHashMap<Long, PlayerData> getTablePlayers() {
		return tablePlayers;
	}

	@Override
	public void fillPlayerProfileContextButton(Group buttons,
	                                           long targetPlayerId,
	                                           String targetPlayerName) {
		super.fillPlayerProfileContextButton(buttons, targetPlayerId, targetPlayerName);
		// Kick is offered only when the viewer owns the table and the target is someone else.
		if (App.getCPlayer().getId() != targetPlayerId && currentPlayerIsTableOwner()) {
			buttons.addActor(App.createTextButton(App.getString("KICK"), 
					"btn_white_gray", new KickCallback(targetPlayerId)));
		}
	}

	/**
	 * updateSlotPosition runs after owner and seat changes; updateTableAttrs runs after attributes
	 * load.
	 */
	public abstract void updateSlotPosition();
	public abstract void updateTableAttrs();
	
	@Override
	public void fillMenuItem(Table menuItemContainer) {
		super.fillMenuItem(menuItemContainer);
    // The base items come first, then table configuration.
    addMenuItem(menuItemContainer, "ic_table_config", App.getString("TABLE_CONFIG"), showConfigCallback, true);
		// The players at the table, and the bets on who wins the next hand.
		addMenuItem(menuItemContainer, "ic_friend", App.getString("PLAYER_LIST"), new Callback() {
			@Override
			public void call() {
				ListTablePlayerDialog.show(App.getString("PLAYER_LIST"));
			}
		}, true);
		addMenuItem(menuItemContainer, "ic_coin", App.getString("SIDE_BET.TITLE"), new Callback() {
			@Override
			public void call() {
				SideBetDialog.show();
			}
		}, true);
	}
	
	/**
	 * Set only by setTurn: the seat given a positive turn duration, otherwise -1.
	 */
	private byte currentTurnSlotId = -1;
	
	// get current turn slot id
	public byte getCurrentTurnSlotId() {
		return currentTurnSlotId;
	}
	
	// check if C player has his turn
	public boolean isCPlayerTurn() {
		// The >= 0 test stops an unseated client (-1) from matching a cleared turn seat (-1).
		return currentTurnSlotId >= 0 && currentTurnSlotId == getCPlayerSlotId();
	}
	
	@Override
	protected void debug(List<String> args) throws Exception {
		super.debug(args);
		// The first argument names the helper; unknown names do nothing beyond super.debug.
		String method = args.get(0);
    switch (method) {
    case "animatedEarned":
    	debugAnimatedEarned(args);
    	break;
    case "displayCallout":
    	debugDisplayCallout(args);
    	break;
    case "fillSlot":
    	debugFillSlot(args);
    	break;
    case "presentMyGrade":
    	debugPresentMyGrade(args);
    	break;
    case "displayEmoticon":
    	debugDisplayEmoticon(args);
    	break;
    case "setSlotAttr":
    	debugSetSlotAttr(args);
    	break;
    case "enterState":
    	debugEnterState(args);
    	break;
    case "matchCountDown":
    	debugMatchCountDown(args);
    	break;
    }
	}
	
	protected void debugFillSlot(List<String> args) {
		// Every empty seat gets the same sample player with id 0, an avatar id from 1 to 20, and a
		// credit from 1 to 500000 used as both chip and star balance. A non-numeric value is
		// printed once per seat.
		String name = getArg(args, 1, "SamplePlayer");
		String avatarId = getArg(args, 2, String.valueOf((int)(Math.random() * 20 + 1)));
		String credit = getArg(args, 3, String.valueOf((int)(Math.random() * 500000 + 1)));
		for (S slot : getSlots()) {
			if (slot.getPlayer() == null) {
				try {
					slot.updatePlayer(0l, name, true, "", Short.valueOf(avatarId), 1000L, (byte)1, Long.valueOf(credit), Long.valueOf(credit), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	protected void debugAnimatedEarned(List<String> args) {
		// The default is between -250000 and 249999. A non-numeric value throws
		// NumberFormatException from Long.valueOf.
		String value = getArg(args, 1, String.valueOf((int)(Math.random() * 500000 - 250000)));
		for (S slot : getSlots()) {
			slot.animateEarned(Long.valueOf(value));
		}
	}

	protected void debugDisplayCallout(List<String> args) {
		// Sample callout text used when no argument is given.
		String content = getArg(args, 1, "Rồi dập dìu, mùa xuân theo én về, mùa bình thường");
		for (S slot : getSlots()) {
			slot.displayCallout(content);
		}
	}

	protected void debugDisplayEmoticon(List<String> args) {
		// The default is a number from 0 to 29, formatted with the pattern "000".
		String emoId = getArg(args, 1, StringUtil.format((int)(Math.random() * 30), "000"));
		for (S slot : getSlots()) {
			slot.displayEmoticon(emoId);
		}
	}

	protected void debugSetSlotAttr(List<String> args) {
		String status = getArg(args, 1, "grade1");
		for (S slot : getSlots()) {
			slot.setAttr(status, "", "", "");
		}
	}

	protected void debugEnterState(List<String> args) {
		// Enters the named state without repositioning its buttons. An unknown code gives null,
		// which only clears the buttons.
		String stateCode = getArg(args, 1, "waitStart");
		State state = this.stateByCode.get(stateCode);
		enterState(state);
	}

	protected void debugPresentMyGrade(List<String> args) {
		String grade = getArg(args, 1, "1");
		presentMyGrade(Byte.valueOf(grade));
	}
	
	protected void debugMatchCountDown(List<String> args) {
		// Takes seconds, so the default 10 becomes 10000 ms.
		long duration = Long.valueOf(getArg(args, 1, "10"));
		showMatchCountdown(duration*1000);
	}

	@Override
	public void inactivate() {
		// Acts only in play mode. A seated client alone at the table closes it; otherwise the
		// client switches to view mode and reactivate later restores play.
		if (App.getCPlayer().getCurrentMode() == App.MODE_PLAY) {
			boolean forceClose = false;
			try {
				if (getCPlayerSlotId() >= 0) {
					int count = 0;
					if (slots != null) {
						for (S slot : slots) {
							if (slot.getPlayer() != null)
								count++;
						}
					}
					// The client holds a seat, so a count of 1 means nobody else is seated.
					if (count == 1) {
						// last player in the table, close it
						forceClose = true;
					}
				}
				if (forceClose) {
					// With one seat taken, close skips the deferral and calls super.close.
					close(null, false);
				} else {
					changeClientMode(App.MODE_VIEW, null);
				}
			} catch (Exception e) {
				App.handleException(e);
			}
			inactivated = true;
		} else {
			inactivated = false;
		}
	}

	/**
	 * Set by inactivate; true only when the client was in play mode at that moment.
	 */
	private boolean inactivated;

	@Override
	public void reactivate() {
		if (App.instance.ws == null) { // not connected yet
			return;
		}
		try {
			// Reloads the snapshot, which also registers the push handlers again.
			load();
		} catch (Exception e) {
			App.handleException(e);
		}
		// The play-mode request goes out right after the load request; both complete
		// asynchronously.
		if (inactivated) {
			try {
				changeClientMode(App.MODE_PLAY, null);
			} catch (Exception e) {
				App.handleException(e);
			}			
		}
	}

}
