/*
 * Client-side lobby screen for one card-game zone. It fetches the zone's rooms and stake amounts
 * from the server and shows a grid of star stake buttons, quick play, create table and change room
 * controls. It also sends quick play, create table and table data requests. open fills the room
 * lists before calling the superclass open, and doOpen fills the stakes and picks a table builder
 * before calling the superclass doOpen. Stake data is cached in static maps keyed by zone id,
 * which every Zone instance shares. Rooms are held as parallel lists, so index i in each list
 * describes the same room.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangeRoomCallback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowTopScoreCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.Place;
import com.tellelor.game.place.RemotePlace;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Zone extends RemotePlace {
	/**
	 * Parallel per-room lists that fillRoomList replaces on each call; roomIds.get(i) goes with
	 * roomNames.get(i), roomTableCounts.get(i) and the rest.
	 */
	public LinkedList<Byte> roomIds;
	public LinkedList<String> roomNames;
	public LinkedList<Short> roomClientCounts;
	public LinkedList<Short> roomTableCounts;
	public LinkedList<Short> roomMaxTableCounts;
	public LinkedList<Byte> roomCurrencies;
	/**
	 * Multiplier on a stake that gives the star balance needed to quick play, read from the server
	 * in hundredths (150 becomes 1.5).
	 */
	public double entranceRate;

	/**
	 * Per-zone caches shared across instances; fillBetAmt writes all four together under the same
	 * id, so when betAmtsById has an entry the other three do too.
	 */
	public static final Map<String, List<Integer>> betAmtsById = new HashMap<String, List<Integer>>();
	public static final Map<String, Boolean> buyInRequiredById = new HashMap<String, Boolean>();
	public static final Map<String, Integer> minBetById = new HashMap<String, Integer>();
	public static final Map<String, Integer> maxBetById = new HashMap<String, Integer>();
	/**
	 * This zone's copy of the cached stake data; a stake index (betAmtId) elsewhere is a position
	 * in betAmts.
	 */
	public List<Integer> betAmts;
	public boolean buyInRequired;
	public int minBet;
	public int maxBet;
	private Table betAmtTable;
	public Table roomContainer;
	public Label captionLabel;
	/**
	 * When set, a non-silent open skips this screen and enters a room chosen by findSuitableRoom.
	 */
	public boolean skipRoomSelection = false;
	public Table tableList;
	/**
	 * Per-game table builder chosen in doOpen by zone id; it stays unchanged for ids not listed
	 * there.
	 */
	public AbstractTableBuilder tb;
	private VisTextButton quickPlayButton;
	private VisTextButton createTableButton;
	private Button topScoreButton;

	public Zone(String id, Place parent) {
		super(id, parent);
	}

	public byte getChatChannel() {
		return ChatBox.CHANNEL_ROOM;
	}

	/**
	 * Gives, for example, "*,Zone,Lobby.poker" for the zone "poker".
	 */
	public String getHeadLineChannel() {
		return "*,Zone,Lobby." + getId();
	}

	private VisTextButton.VisTextButtonStyle createBetAmtButtonStyle(String image) {
		VisTextButton.VisTextButtonStyle s = new VisTextButton.VisTextButtonStyle();
		NinePatchDrawable d;
		s.up = d = (NinePatchDrawable) App.getDrawable(image);
		s.over = d.tint(new Color(1.2f, 1.2f, 1.2f, 1f));
		s.down = d.tint(new Color(0.8f, 0.8f, 0.8f, 1f));
		s.disabled = App.getDrawable(image + "_disabled");
		s.font = VisUI.getSkin().getFont("b-medium");
		return s;
	}

	private Table createContainer(Actor actor) {
		Table container = new Table();
		container.add(actor).grow();
		return container;
	}

	public void createUI() throws Exception {
		// The superclass call creates the header buttons, ui and the other widgets used below, so
		// it must run first.
		super.createUI();

		chatButton.remove();
		guideButton.remove();
		// The zone's top scores take the guide button's place, as the top rich do in the lobby.
		topScoreButton = App.createHeaderButton("ic_rank", new ShowTopScoreCallback(getId()));
		ui.addActor(topScoreButton);

		// The caption text comes from the string key "ZONENAME." plus the zone id, upper-cased.
		captionLabel = new VisLabel(App.getString("ZONENAME." + getId()).toUpperCase(), "b-x-large");
		captionLabel.setSize(180, 60);
		captionLabel.setColor(new Color(0xffcc00ff));
		ui.addActor(captionLabel);

		chatbox = createChatBox();
		chatbox.setSize(270f, 450f);
		ui.addActor(chatbox);

		roomContainer = new Table();
		betAmtTable = new Table();

		// This stores index 0 as the saved room and builds the star stake grid three buttons per
		// row; each stake plays in the chosen room.
		Callback cb = new Callback() {
			public void call() throws Exception {
				Preferences pref = Gdx.app.getPreferences("zone");
				// Overwrites any saved room index with 0 each time the grid is built.
				pref.putInteger("roomIndex", 0);
				pref.flush();

				// Switches the player to the star currency before the stake buttons are made.
				byte c = (byte) App.CURRENCY_STAR;

				loadRoomData(c);

				betAmtTable.clear();
				betAmtTable.defaults().space(7);
				// Starts a new row before every third button, so seven stakes give rows of 3, 3
				// and 1; the loop index becomes each button's stake index.
				for (byte i = 0; i < betAmts.size(); i++) {
					if (i > 0 && i % 3 == 0) betAmtTable.row();
					String s = StringUtil.formatShortMoney(betAmts.get(i)) + " " + App.getString("STAR");
					VisTextButton button = new VisTextButton(s, "btn_create_table");
					// The final copy is needed so the click callback captures this iteration's
					// index.
					final byte betAmtId = i;
					App.addClickCallback(button, new Callback() {
						public void call() throws Exception {
							quickPlay(chosenRoomId(), betAmtId);
						}
					});
					betAmtTable.add(button).size(176, 116.8f);
				}
			}
		};

		// The other rooms of the zone, clear of the star balance bar on the left.
		roomContainer.add(App.createTextButton(App.getString("CHANGE_ROOM.TITLE"), "btn_purple", new ChangeRoomCallback(this))).padLeft(120);
		roomContainer.pack();
		ui.addActor(roomContainer);

		if (roomNames.size() > 0) {
			Preferences pref = Gdx.app.getPreferences("zone");
			try {
				int index;
				if (pref.contains("roomIndex")) {
					index = pref.getInteger("roomIndex");
				}
			}
			catch (Exception e) {
			}
		}

		CPlayer cp = App.getCPlayer();
		// Clicking the balance opens the star market; the actor name is how layoutUI finds it
		// again.
		VisTextButton starBalanceBar = App.createTextButton(StringUtil.formatMoney(cp.getStarBalance()), "btn_balance_star", new ShowMarketCallback("BUY_STAR"));
		starBalanceBar.setName("cplayerStarBalance");
		starBalanceBar.setSize(285f, 52f);
		ui.addActor(starBalanceBar);

		VisLabel fullnameLabel = new VisLabel(cp.getFullName(), "b-small");
		fullnameLabel.getColor().set(0xf4d43eff);
		fullnameLabel.setName("cplayerFullName");
		fullnameLabel.setSize(196f, 42f);
		ui.addActor(fullnameLabel);

		Button avatarBtn = UI.createAvatarButton(cp.getId(), cp.getAvatar());
		avatarBtn.setName("cplayerButton");
		avatarBtn.setSize(76.8f, 76.8f);
		ui.addActor(avatarBtn);

		// A stake index of -1 tells quickPlay to skip the balance check and lets the server choose
		// the stake.
		quickPlayButton = App.createTextButton(App.getString("QUICK_PLAY").toUpperCase(), "btn_yellow_big", new Callback() {
			public void call() throws Exception {
				quickPlay(chosenRoomId(), (byte) -1);
			}
		});
		quickPlayButton.setSize(182.4f, 67.2f);
		ui.addActor(quickPlayButton);

		// A table of one's own, at a stake chosen in the form.
		createTableButton = App.createTextButton(App.getString("CREATE_TABLE").toUpperCase(), "btn_purple", new Callback() {
			public void call() {
				showCreateTableDialog(null);
			}
		});
		createTableButton.setSize(182.4f, 67.2f);
		ui.addActor(createTableButton);

		tableList = new Table();
		tableList.defaults().pad(16).space(16);
		// The stake grid scrolls inside a pane sized App.clientHW wide and 200 short of the client
		// height.
		tableList.add(new ScrollPane(betAmtTable)).size(App.clientHW, App.clientHeight - 200);
		tableList.align(Align.topLeft);
		ui.addActor(tableList);

		// Fills the stake grid last, once betAmtTable already sits inside the scroll pane and
		// every other widget exists.
		cb.call();
	}

	private void loadRoomData(byte c) {
		App.getCPlayer().setCurrency(c);
	}

	protected void layoutUI(boolean firstTime) throws Exception {
		// Needs createUI to have run: it reads the widget fields and looks up the actors named
		// "cplayerButton" and "cplayerFullName" by name.
		topScoreButton.setPosition(friendButton.getX() - 50, App.clientHeight - 40, Align.right);
		float y = exitButton.getY() + exitButton.getHeight() / 2;
		captionLabel.setPosition(App.clientHW, y, Align.center);

		tableList.setSize(App.clientHW, App.clientHeight - 200);

		// Shifts the list right of center by half the chat box width less 50, so it clears the
		// chat box on the left.
		tableList.setPosition(App.clientHW + chatbox.getWidth() / 2 - 50, App.clientHH, Align.center);
		roomContainer.setPosition(App.clientHW, 0, Align.bottom);

		chatbox.setPosition(16, App.clientHeight - 100, Align.topLeft);
		chatbox.setBackground(App.getDrawable("bg_chat_box_zone"));

		quickPlayButton.setPosition(App.clientWidth - 16, 16, Align.bottomRight);
		// Stacks the create table button 16 pixels above quick play at the bottom right.
		createTableButton.setPosition(App.clientWidth - 16, quickPlayButton.getTop() + 16, Align.bottomRight);

		Button avatarBtn = ui.findActor("cplayerButton");
		avatarBtn.setPosition(32, 4, Align.bottomLeft);

		VisLabel fullnameLabel = ui.findActor("cplayerFullName");
		// The bottom bar is chained left to right: avatar, then the name 50 pixels past it, then
		// the balance 50 pixels past the name.
		fullnameLabel.setPosition(avatarBtn.getX() + avatarBtn.getWidth() + 50, 36, Align.left);

		ui.findActor("cplayerStarBalance").setPosition(fullnameLabel.getX() + fullnameLabel.getWidth() + 50, 36, Align.center);
	}

	public void fillBetAmt(final Callback callback) throws Exception {
		// Uses the cache when this zone's stakes were fetched before, so the request is sent at
		// most once per zone id for the life of the static maps.
		List<Integer> amounts = betAmtsById.get(getId());
		if (amounts != null) {
			betAmts = amounts;
			buyInRequired = buyInRequiredById.get(getId());
			minBet = minBetById.get(getId());
			maxBet = maxBetById.get(getId());

			callback.call();
		}
		else {
			// Response layout: a count byte, that many int stakes, a buy-in flag byte (only 1
			// means true), then one byte each for minimum and maximum bet.
			App.send(new OutboundMessage("LIST_BET_AMT"), new ResponseProcessor() {
				public void process(InboundMessage msg) throws Exception {
					byte n = msg.readByte();
					List<Integer> amounts = new ArrayList<Integer>(n);
					for (byte i = 0; i < n; i++) {
						amounts.add(msg.readInt());
					}
					betAmts = amounts;

					byte b = msg.readByte();
					buyInRequired = b == 1;

					b = msg.readByte();
					minBet = b;

					b = msg.readByte();
					maxBet = b;

					// Fills all four caches at once, which keeps the cache-hit branch above from
					// unboxing a missing value.
					betAmtsById.put(getId(), amounts);
					buyInRequiredById.put(getId(), buyInRequired);
					minBetById.put(getId(), minBet);
					maxBetById.put(getId(), maxBet);

					callback.call();
				}
			}, true, true);
		}
	}

	public void fillRoomList(final Callback callback) {
		// Response layout: a room count, then for each room its id, name, client count, table
		// count and table cap, then a second pass with one currency byte per room, then the
		// entrance rate as a short.
		App.send(new OutboundMessage("LIST_ZONE_ROOM"), new ResponseProcessor() {
			public void process(InboundMessage msg) throws Exception {
				// New lists on every response, so rooms from an earlier call never linger.
				roomIds = new LinkedList<Byte>();
				roomNames = new LinkedList<String>();
				roomClientCounts = new LinkedList<Short>();
				roomTableCounts = new LinkedList<Short>();
				roomMaxTableCounts = new LinkedList<Short>();
				roomCurrencies = new LinkedList<Byte>();

				short s;
				byte n = msg.readByte();
				for (byte i = 0; i < n; i++) {
					roomIds.add(msg.readByte());
					roomNames.add(msg.readString());
					roomClientCounts.add(msg.readShort());
					roomTableCounts.add(msg.readShort());

					s = msg.readShort();
					// Caps the per-room table limit, so a reported 120 is stored as 80 and
					// findSuitableRoom then works with a limit of 64.
					if (s > 80) s = 80; // limit to 80
					roomMaxTableCounts.add(s);
				}

				for (byte i = 0; i < n; i++) {
					roomCurrencies.add(msg.readByte());
				}

				s = msg.readShort();
				// Hundredths to a multiplier, e.g. 125 becomes 1.25.
				entranceRate = s / 100.0;

				callback.call();
			}
		}, true, true);
	}

	public void open(final String transition, final Callback callback, final boolean silent) {
		fillRoomList(new Callback() {
			public void call() throws Exception {
				// The superclass open runs silently here and then enters a room in play mode, so
				// the zone screen itself is passed through; a silent open never auto-enters.
				if (skipRoomSelection && !silent) {
					Zone.super.open(transition, new Callback() {
						public void call() throws Exception {
							enterChild(String.valueOf(findSuitableRoom()), "", App.MODE_PLAY, callback, false);
						}
					}, true);
				}
				else {
					Zone.super.open(transition, callback, silent);
				}
			}
		});
	}

	protected void doOpen(final String transition, final Callback callback, final boolean silent) throws Exception {
		fillBetAmt(new Callback() {
			public void call() throws Exception {
				// Only these six zone ids get a builder; any other id leaves tb as it was before
				// super.doOpen runs.
				switch (getId()) {
					case "maubinh":
						tb = new com.tellelor.game.core.playingcard.maubinh.TableBuilder(Zone.this);
						break;
					case "poker":
						tb = new com.tellelor.game.core.playingcard.poker.TableBuilder(Zone.this);
						break;
					case "0":
						tb = new com.tellelor.game.core.playingcard.phom.TableBuilder(Zone.this);
						break;
					case "0_solo":
						tb = new com.tellelor.game.core.playingcard.phom_solo.TableBuilder(Zone.this);
						break;
					case "1":
						tb = new com.tellelor.game.core.playingcard.tienlen.TableBuilder(Zone.this);
						break;
					case "1_solo":
						tb = new com.tellelor.game.core.playingcard.tienlen_solo.TableBuilder(Zone.this);
						break;
					default:
						break;
				}
				Zone.super.doOpen(transition, callback, silent);
			}
		});
	}

	public void quickPlay(String roomId, byte betAmtId) throws Exception {
		long currentBalance = App.getCPlayer().getStarBalance();

		// Only a chosen stake is checked; e.g. rate 1.5 and stake 1000 need 1500 stars, so a
		// balance of 1499 shows the recharge alert and nothing is sent.
		if (betAmtId >= 0) {
			// The product is cut to a whole number, not rounded, by the cast to long.
			final long requiredBalance = (long)(entranceRate * betAmts.get(betAmtId));
			if (currentBalance < requiredBalance) {

				App.showDialog(new AppDialog(App.getString("ALERT"), true) {
					protected void createUI(Table table) {
						addButton("RECHARGE", 1, 180, new ShowMarketCallback("BUY_STAR"));
						UI.addDialogMessage(table, StringUtil.replaceAll(App.getString("OUT_OF_STAR_ALERT"), "$amount$", StringUtil.formatMoney(requiredBalance)), "default");
					}
				});

				return;
			}
		}

		OutboundMessage msg = new OutboundMessage("QUICK_PLAY");
		msg.writeAscii(roomId);
		msg.writeByte(betAmtId);
		App.send(msg, new ResponseProcessor() {
			public void process(InboundMessage msg) throws Exception {
				// Reply layout: full table id, a caption that is read but not used, attribute
				// pairs, table type, then stake index.
				String fullId = msg.readAscii();
				String caption = msg.readString();

				byte n = msg.readByte();
				Map<String, String> m = new LinkedHashMap<String, String>();
				for (byte i = 0; i < n; i++) {
					m.put(msg.readAscii(), msg.readString());
				}
				App.getCPlayer().setTableAttrs(m);

				App.getCPlayer().setTableType(msg.readByte());

				byte b = msg.readByte();
				App.getCPlayer().setTableBetAmtId(b);

				// Strips the "Lobby.<zone>." prefix, so zone "poker" and id "Lobby.poker.3.12"
				// give "3.12" (room 3, table 12); an id no longer than the prefix leads nowhere.
				String prefix = "Lobby." + getId() + ".";
				if (prefix.length() < fullId.length()) {
					String roomIdTableId = fullId.substring(prefix.length());
					gotoPlace(roomIdTableId, "", App.MODE_PLAY, null);
				}
			}
		}, true, true);
	}

	public void enterTable(final boolean viewMode, final String roomId, final int tableId, final boolean privateTable, String password, byte betAmtId, int tableType, Map<String, String> tableAttrs) throws Exception {
		// Only acts while the current place belongs to this zone; otherwise it shows an alert and
		// returns.
		if (UI.currentPlace.findZone() != this) {
			UI.alert("NOT IN CURRENT ZONE", UI.ALERT_GENERAL);
			return;
		}

		CPlayer cp = App.getCPlayer();
		// Table settings go on the player before moving, so they are set by the time the table
		// place is reached.
		cp.setTableBetAmtId(betAmtId);
		cp.setTableType(tableType);
		cp.setTableAttrs(tableAttrs);

		byte targetMode = viewMode ? App.MODE_VIEW : App.MODE_PLAY;
		// The child path is room id, a dot and table id, with the password passed along.
		gotoPlace(roomId + "." + tableId, password, targetMode, null);
	}

	public void createTable(final String roomId, final byte betAmtId, final Map<String, String> tableAttrs, final Callback callback) throws Exception {
		if (UI.currentPlace.findZone() != this) {
			UI.alert("NOT IN CURRENT ZONE", UI.ALERT_GENERAL);
			return;
		}

		// Request layout: stake index, attribute count as a byte, then each key in ASCII and value
		// as a string; the room id is not part of the request.
		OutboundMessage m = new OutboundMessage("CREATE_RULE");
		m.writeByte(betAmtId);

		byte n = (byte) tableAttrs.size();
		m.writeByte(n);

		for (Map.Entry<String, String> entry : tableAttrs.entrySet()) {
			m.writeAscii(entry.getKey());
			m.writeString(entry.getValue());
		}

		App.send(m, new ResponseProcessor() {
			public void process(InboundMessage msg) throws Exception {
				// Player state is set only once the server replies, and the new table is always
				// marked normal type and play mode.
				App.getCPlayer().setTableBetAmtId(betAmtId);
				App.getCPlayer().setTableType(App.TABLE_TYPE_NORMAL);
				App.getCPlayer().setTableAttrs(tableAttrs);
				App.getCPlayer().setCurrentMode(App.MODE_PLAY);
				App.getCPlayer().setTargetMode(App.MODE_PLAY);

				String tableId = msg.readAscii();
				silentGotoPlace(roomId + "." + tableId, callback);
			}
		}, true, true);
	}

	/**
	 * Number of table dialogs open or still loading; showTableDialog stops at 5 and each dialog's
	 * remove lowers it.
	 */
	private int tableCount;

	public void showTableDialog(final String roomId, final short tableId, final boolean privateTable, final String password, final String dialogType) throws Exception {
		if (tableCount >= 5) return;
		// Counted before the request is sent, so repeated clicks while waiting still hit the limit
		// of 5.
		tableCount++;

		OutboundMessage m = new OutboundMessage("GET_TABLE_DATA");
		// The table is addressed by its full id, e.g. "Lobby.poker.3.12".
		m.writeAscii("Lobby." + getId() + "." + roomId + "." + tableId);
		App.send(m, new ResponseProcessor() {
			public void process(InboundMessage msg) throws Exception {
				VisTable c = new VisTable();
				c.defaults().space(8);

				int col = 0;
				// Response order: owner name, player count, per-player fields, attribute pairs,
				// table type, bet index.
				String ownerName = msg.readString();
				byte n = msg.readByte();
				for (byte i = 0; i < n; i++) {
					long id = msg.readLong();
					String name = msg.readString();
					String avatar = msg.readAscii();
					short avatarId = msg.readShort();
					long chipBalance = msg.readLong();
					long starBalance = msg.readLong();
					long score = msg.readLong();
					byte level = msg.readByte();

					// The last argument marks the seat whose name equals the owner name.
					Player player = new Player(id, name, true, Player.determineAvatar(avatar, avatarId), score, level, chipBalance, starBalance, ownerName.equals(name)) {
						Drawable bg = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(0xffffff1a));
						public void draw(Batch batch, float parentAlpha) {
							super.draw(batch, parentAlpha);
							// The translucent backdrop reaches 8 pixels past each side and drops
							// by Player.textHeight to cover the name text drawn below the avatar.
							bg.draw(batch, getX() - 8, getY() - Player.textHeight - 8, getWidth() + 16, getHeight() + 16);
						}
					};
					// Four players per row; a fifth starts a new row.
					if (col >= 4) {
						c.row();
						col = 0;
					}
					// The uneven top and bottom padding offsets the backdrop's downward shift by
					// textHeight.
					c.add(player).padLeft(8).padRight(8).padTop(8 - Player.textHeight).padBottom(8 + Player.textHeight);
					col++;
				}

				final VisTable playerList = c;
				final byte playerCount = n;
				c.pack();

				final Map<String, String> tableAttrs = new LinkedHashMap<String, String>();
				n = msg.readByte();
				for (byte i = 0; i < n; i++) {
					tableAttrs.put(msg.readAscii(), msg.readString());
				}

				final byte tableType = msg.readByte();
				final byte betAmtId = msg.readByte();

				VisTable t = new VisTable() {
					Drawable bg = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(0xffffff1a));
					public void draw(Batch batch, float parentAlpha) {
						super.draw(batch, parentAlpha);
						bg.draw(batch, getX(), getY(), getWidth(), getHeight());
					}
				};
				t.pad(4, 12, 4, 12);

				// The stake comes first, looked up in betAmts by the index the server sent.
				addAttr(t, "coin", StringUtil.formatMoney(betAmts.get(betAmtId)));
				for (Map.Entry<String, String> entry : tableAttrs.entrySet()) {
					String key = entry.getKey();
					// These two keys are never shown; other keys appear only when the table
					// builder gives a non-empty description.
					if (key.equals("entranceValue")) continue;
					if (key.equals("formattedName")) continue;
					String value = entry.getValue();
					String attrDesc = tb.getAttrDesc(key, value);
					if (attrDesc != null && !attrDesc.isEmpty()) {
						addAttr(t, key, attrDesc);
					}
				}
				if (tableType == App.TABLE_TYPE_PUBLIC) {
					addAttr(t, "boxing", App.getString("PUBLIC_TABLE"));
				}
				// An empty growing cell takes the spare width, so the attribute icons stay packed
				// to the left.
				t.add().growX();

				final VisTable attrList = t;
				App.showDialog(new AppDialog(dialogType, true) {
					protected void result(Object object) {
						// Handles dialog results named ENTER_PLAY or ENTER_VIEW, passing view mode
						// only for the latter.
						if ("ENTER_PLAY".equals(object) || "ENTER_VIEW".equals(object)) {
							try {
								enterTable("ENTER_VIEW".equals(object), roomId, tableId, privateTable, password, betAmtId, tableType, tableAttrs);
							}
							catch (Exception e) {
								App.handleException(e);
							}
						}
					}

					protected void createUI(Table c) {
						addButton("ENTER_PLAY", 1, new Callback() {
							public void call() throws Exception {
								enterTable(false, roomId, tableId, privateTable, password, betAmtId, tableType, tableAttrs);
							}
						});
						addButton("ENTER_VIEW", 1, new Callback() {
							public void call() throws Exception {
								enterTable(true, roomId, tableId, privateTable, password, betAmtId, tableType, tableAttrs);
							}
						});
						addButton("CANCEL", 0, null);

						c.add(attrList).pad(-18).padBottom(12).growX().row();
						// Up to four players fit in one row shown directly; more go into a scroll
						// pane 192 pixels high.
						if (playerCount <= 4) {
							c.add(playerList);
						}
						else {
							c.add(new ScrollPane(playerList)).width(playerList.getWidth()).height(192).align(Align.left);
						}
					}

					public boolean remove() {
						boolean result = super.remove();
						// Frees a slot for showTableDialog whenever the dialog is taken off the
						// stage.
						tableCount--;
						return result;
					}
				});
			}
		}, true, true);
	}

	private Cell addAttr(VisTable t, String key, String value) {
		// Icon name is "ic_" plus the key, e.g. "ic_coin", drawn in gold beside the value in
		// white.
		return UI.addIconLabel(t, "ic_" + key, 0xf3d567ff, value, 0xffffffff).padRight(16);
	}

	public Place createChildPlace(String id) {
		return new Room(id, this);
	}

	public void showCreateTableDialog(final Callback callback) {
		// Needs doOpen to have set tb for this zone id.
		tb.showCreationForm(chosenRoomId(), callback);
	}

	/**
	 * The room the player chose with change room, while it is in one; else the first room.
	 */
	private String chosenRoomId() {
		Room room = UI.currentPlace.findRoom();
		return room != null ? room.getId() : String.valueOf(roomIds.get(0));
	}

	public void enterSuitableRoomIfNotInRoom(final ArgCallback<String> callback) throws Exception {
		Room room = UI.currentPlace.findRoom();
		if (room != null) {
			// Already in a room: the callback gets its id at once with no server trip.
			callback.call(room.getId());
		}
		else {
			final String roomId = String.valueOf(findSuitableRoom());
			// The callback runs only after the room has been entered in play mode.
			enterChild(roomId, "", App.MODE_PLAY, new Callback() {
				public void call() throws Exception {
					callback.call(roomId);
				}
			}, false);
		}
	}

	/**
	 * Returns the first room whose table count is below 80% of its cap, e.g. cap 80 gives a limit
	 * of 64, so 63 tables qualifies. If every room is at or past its limit, it falls back to the
	 * room with the smallest table count, keeping the first on ties. It returns null when there are
	 * no rooms.
	 */
	public Byte findSuitableRoom() {
		Byte fallbackId = null;
		short min = 0;
		for (int i = 0; i < roomIds.size(); i++) {
			byte id = roomIds.get(i);
			short tc = roomTableCounts.get(i);

			if (tc < roomMaxTableCounts.get(i) * 0.8) {
				return id;
			}

			// The null check seeds the minimum with the first room's count, so the starting 0 in
			// min never wins; strict less-than keeps the earlier room on ties.
			if (fallbackId == null || tc < min) {
				fallbackId = id;
				min = tc;
			}
		}
		return fallbackId;
	}
}
