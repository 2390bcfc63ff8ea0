/*
 * Builds and drives the game lobby screen. createUI creates the footer buttons, the player and
 * balance buttons, the category tabs and the game zones sorted into category lists, and starts two
 * repeating polls. layoutUI must run after createUI because it positions those fields. It then
 * restores the saved category and rebuilds the winner rows and the zone tiles. Tiles and rows get
 * names derived from each game code, and the poll responses find their labels by those names, so
 * the naming in the builders and the lookups must match. navigate resolves a target, fetching
 * table data first for tables, and then moves the lobby to that place.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.HolySwordCallback;
import com.tellelor.game.callback.ListMerchantCallback;
import com.tellelor.game.callback.MiniPokerCallback;
import com.tellelor.game.callback.OpenUrlCallback;
import com.tellelor.game.callback.ShowAladdinDialogCallback;
import com.tellelor.game.callback.ShowEventNotificationCallback;
import com.tellelor.game.callback.ShowLanWaiFongDialogCallback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.callback.ShowThunderDialogCallback;
import com.tellelor.game.callback.ShowTopRichCallback;
import com.tellelor.game.callback.SlotGameSelectionCallback;
import com.tellelor.game.core.Zone;
import com.tellelor.game.network.AbstractWebSocketClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.HeadLine;
import com.tellelor.game.ui.TabbedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Lobby extends RemotePlace {

    /**
     * One lobby tile: code forms the icon name "ic_" + code and the pot table name; enabled
     * decides whether clicking runs callBack; containPot decides whether the tile gets a pot table
     * that updatePotData fills.
     */
    static class GameZone {
        public final String code;
        public final boolean enabled;
        public final boolean containPot;
        public final Callback callBack;

        public GameZone(String code, boolean enabled, boolean containsPot, Callback callback) {
            this.code = code;
            this.enabled = enabled;
            containPot = containsPot;
            callBack = callback;
        }
    }

    /**
     * Holds the category tabs. createUI allows exactly one checked tab, and each tab's user object
     * is the zone list it shows.
     */
    private ButtonGroup<VisTextButton> gameCategoryButtonGroup;
    private Button buyScButton;
    private Button transferButton;
    private Button giftCodeButton;
    private VisTable gameCategoryTable;
    private Button merchantButton;
    private Image monJarImg;
    private Button playerButton;
    private Button rechargeButton;
    private Button fanpageButton;
    private Button notificationButton;
    private Button teleBotButton;
    private Button topRichButton;
    /**
     * Column of recent-winner rows. updateBreakJarList rebuilds it, and retrievePlayerBreakJar
     * finds its labels by name.
     */
    private VerticalGroup breakJarGroup;
    private ScrollPane breakJarPanel;
    /**
     * Row of game tiles for the checked category, rebuilt by updateGameList.
     */
    private HorizontalGroup zoneGroup;
    private ScrollPane zoneGroupPanel;
    private Image imgSpeaker;
    /**
     * addZone puts each zone into allGames and into exactly one of cardGames or slotGames, so
     * allGames lists them all in insertion order.
     */
    private List<GameZone> allGames;
    private List<GameZone> cardGames;
    private List<GameZone> slotGames;
    /**
     * Time of the last winner request in milliseconds. It starts at 0, so the first poll always
     * sends.
     */
    private long lastRetrieveBreakJarTime;
    /**
     * Stays true until updateGameList shows a zone with a pot; while it is true, updatePotData
     * sends nothing.
     */
    private boolean noGameContainsPot;

    /**
     * The two groups are made here; createUI later wraps them in scroll panes.
     */
    public Lobby(Place parent) {
        super("Lobby", parent);
        zoneGroup = new HorizontalGroup().padLeft(20).padRight(20).space(20).left().fill();
        breakJarGroup = new VerticalGroup().pad(10, 20, 10, 20).space(10).center().fill();
        noGameContainsPot = true;
    }

    @Override
    public byte getChatChannel() {
        return ChatBox.CHANNEL_WORLD;
    }

    @Override
    public String getHeadLineChannel() {
        return null;
    }

    /**
     * A null callback is replaced by one that calls enterChild with the zone code, an empty string
     * and App.MODE_VIEW, which is how the card zones below get their click action.
     */
    private void addZone(List<GameZone> zones, List<GameZone> allZone, String code, boolean enabled, boolean containPot, Callback callback) {
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void call() throws Exception {
                    enterChild(code, "", App.MODE_VIEW, null, false);
                }
            };
        }

        GameZone zone = new GameZone(code, enabled, containPot, callback);
        zones.add(zone);
        allZone.add(zone);
    }

    /**
     * Adds one tab to gameCategoryTable and to the button group, so both must already exist. Tabs
     * are added in call order, and that order is the index updateGameList saves and layoutUI
     * restores.
     */
    private void addGameCategory(String name, List<GameZone> zones) {
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        NinePatchDrawable drawable = (NinePatchDrawable) App.getDrawable("btn_purple");
        // An unchecked tab uses the same patch tinted to 35% alpha; a checked tab uses it
        // untinted.
        style.up = drawable.tint(new Color(1, 1, 1, 0.35f));
        style.checked = drawable;
        style.checkedFontColor = new Color(0xd7bb3aff);
        style.fontColor = new Color(0xc6c0ddff);
        style.font = VisUI.getSkin().getFont("b-tiny");

        VisTextButton btnCategory = new VisTextButton(name, style);
        gameCategoryTable.add(btnCategory).size(134, 48);
        // Clicking any tab just rebuilds the list; the button group has already moved the check to
        // the clicked tab.
        UI.addClickCallback(btnCategory, new Callback() {
            @Override
            public void call() {
                updateGameList();
            }
        });
        // updateGameList casts this user object back to List<GameZone>.
        btnCategory.setUserObject(zones);
        gameCategoryButtonGroup.add(btnCategory);
    }

    /**
     * Asks the server for star-currency pot amounts and writes them into the pot tables of the
     * shown tiles. When animate is false, each label jumps straight to its new value.
     */
    private void updatePotData(final boolean animate) {
        if (ui == null || noGameContainsPot) {
            return;
        }
        Group group = ui;

        // Skip the request while the lobby or any of its ancestors is hidden
        while (group != null) {
            if (!group.isVisible()) {
                return;
            }
            group = group.getParent();
        }
        try {
            // Request body is a single byte, the star currency id.
            OutboundMessage msg = new OutboundMessage("GET_AVAILABLE_POT");
            msg.writeByte((byte) App.CURRENCY_STAR);
            App.send(msg, new ResponseProcessor() {
                @Override
                public void process(InboundMessage inboundMessage) throws Exception {
                    // The response holds a game count; each game has an ASCII code, a pot count
                    // and, for each pot, an int id and a long amount.
                    byte gameCount = inboundMessage.readByte();
                    String[] potSizes = new String[]{"b-small", "b-small", "b-small"};
                    for (int i = 0; i < gameCount; i++) {
                        String code = inboundMessage.readAscii();
                        // The table name must match the one createGameZoneButton sets, for example
                        // "aladdin" becomes "ALADDINPotTable". Games with no shown tile get a null
                        // map.
                        VisTable potTable = ui == null ? null : ui.findActor(code.toUpperCase() + "PotTable");
                        @SuppressWarnings("unchecked")
                        Map<Integer, AnimatedNumberLabel> labelMap = potTable == null ? null : (Map<Integer, AnimatedNumberLabel>) potTable.getUserObject();

                        byte potCount = inboundMessage.readByte();

                        for (int j = 0; j < potCount; j++) {
                            int potId = inboundMessage.readInt();
                            long amount = inboundMessage.readLong();

                            // The skip comes after both fields are read, so the stream stays
                            // aligned for the next pot even when its game is not shown.
                            if (labelMap == null) {
                                continue;
                            }

                            AnimatedNumberLabel numberLabel = labelMap.get(potId);

                            // The first amount seen for a pot id adds a new row to that tile's
                            // table; later amounts update the same label.
                            if (numberLabel == null) {
                                // The font index is the table's current row count capped at 2. The
                                // first three pots get entries 0, 1 and 2, and a fourth also gets
                                // entry 2.
                                int index = potTable.getChildren().size;
                                if (index >= potSizes.length) {
                                    index = potSizes.length - 1;
                                }
                                numberLabel = new AnimatedNumberLabel(amount, potSizes[index]);
                                numberLabel.setAlignment(Align.center);
                                labelMap.put(potId, numberLabel);
                                potTable.add(numberLabel).row();
                            } else {
                                numberLabel.setValue(amount);
                            }
                            if (!animate) {
                                numberLabel.finishAnimation();
                            }
                        }
                    }
                }
            }, false, false);
        } catch (Exception e) {
            App.handleException(e);
        }
    }

    @Override
    public void createUI() throws Exception {
        // The super call must run first, because ui, exitButton, imButton, guideButton, chatButton
        // and friendButton used below and in layoutUI come from it.
        super.createUI();
        CPlayer cPlayer = App.getCPlayer();
        VisImage bgFooter = new VisImage("bg_footer");
        bgFooter.setName("bg_footer");
        ui.addActor(bgFooter);

        imgSpeaker = new Image(App.getDrawable("ic_speaker"));

        // The merchant list passes a string argument to this callback, which opens the
        // TRANSFER_STAR market with that argument set.
        ArgCallback transferCallback = new ArgCallback<String>() {
            @Override
            public void call(String arg) throws Exception {
                ShowMarketCallback callback = new ShowMarketCallback("TRANSFER_STAR");
                callback.setArgument(arg);
                callback.call();
            }
        };

        merchantButton = UI.createImageButton(
                App.getDrawable("btn_merchant"),
                new ListMerchantCallback(App.getString("TRANSFER"), transferCallback));
        merchantButton.setSize(265, 129);
        ui.addActor(merchantButton);

        breakJarGroup.setSize(320, 420);
        monJarImg = new VisImage("mon_jar");
        monJarImg.setSize(320, 74);
        ui.addActor(monJarImg);

        zoneGroupPanel = new ScrollPane(zoneGroup);
        // The zone panel is 320 less than the client width; layoutUI places it at x 360, beside
        // the 360-wide winner panel at x 20.
        zoneGroupPanel.setSize(App.clientWidth - 320, 420);
        breakJarPanel = new ScrollPane(breakJarGroup);
        breakJarPanel.setSize(360, 420);
        ui.addActor(breakJarPanel);
        ui.addActor(zoneGroupPanel);

        rechargeButton = createTaggedButton("RECHARGE", "ic_recharge", new ShowMarketCallback("BUY_STAR"));
        ui.addActor(rechargeButton);

        fanpageButton = createTaggedButton("FANPAGE", "ic_fanpage", new OpenUrlCallback(App.instance.fanPageUrl));
        notificationButton = createTaggedButton("NOTIFICATION", "ic_notification", new ShowEventNotificationCallback());
        teleBotButton = createTaggedButton("TELEGRAM_BOT", "ic_telegram", new OpenUrlCallback(App.instance.telegramBotLink));
        transferButton = createTaggedButton("TRANSFER", "ic_transfer", new ShowMarketCallback("TRANSFER_STAR"));
        buyScButton = createTaggedButton("BUY_SC", "ic_buy_sc", new ShowMarketCallback("WITHDRAW_STAR"));
        topRichButton = App.createImageButton("ic_rank", new ShowTopRichCallback());
        headline = new HeadLine("*,Lobby");
        // A null profile screen is passed straight on to ShowProfileCallback.
        playerButton = Lobby.createCPlayerButton(null);

        ui.addActor(playerButton);
        ui.addActor(fanpageButton);
        ui.addActor(teleBotButton);
        ui.addActor(topRichButton);
        ui.addActor(imgSpeaker);
        ui.addActor(headline);

        ui.addActor(transferButton);
        ui.addActor(notificationButton);
        ui.addActor(buyScButton);

        giftCodeButton = createTaggedButton("GIFT_CODE", "ic_gift_code", new Callback() {
            @Override
            public void call() throws Exception {
                App.showDialog(new TabbedDialog() {
                    @Override
                    protected void createUI(Table mainTable) {
                        super.createUI(mainTable);
                        contentCell.size(858, 448);
                        showPanel(new MarketTabbedPanel("GIFT_CODE", null));
                    }
                });
            }
        });
        ui.addActor(giftCodeButton);

        // With hideSensitiveFunction, the balance button opens the GIFT_CODE market instead of
        // BUY_STAR.
        String starCallbackArg = App.instance.hideSensitiveFunction ? "GIFT_CODE" : "BUY_STAR";
        VisTextButton starBalanceButton = UI.createTextButton(StringUtil.formatMoney(cPlayer.getStarBalance()), "btn_balance_star", new ShowMarketCallback(starCallbackArg));
        // layoutUI finds this button by the name "cplayerStarBalance".
        starBalanceButton.setName("cplayerStarBalance");
        starBalanceButton.setWidth(280);
        ui.addActor(starBalanceButton);

        allGames = new LinkedList<>();
        cardGames = new LinkedList<>();
        slotGames = new LinkedList<>();

        // Every slot zone has a pot and its own dialog callback. The card zones below have no pot
        // and a null callback, so addZone gives them the enterChild default.
        addZone(slotGames, allGames, "exploring_egypt", true, true, new SlotGameSelectionCallback());
        addZone(slotGames, allGames, "aladdin", true, true, new ShowAladdinDialogCallback());
        addZone(slotGames, allGames, "thunder_transmission", true, true, new ShowThunderDialogCallback());
        addZone(slotGames, allGames, "lan_wai_fong", true, true, new ShowLanWaiFongDialogCallback());
        addZone(slotGames, allGames, "mini_poker", true, true, new MiniPokerCallback());
        addZone(slotGames, allGames, "holy_sword", true, true, new HolySwordCallback());

        addZone(cardGames, allGames, "1", true, false, null);
        addZone(cardGames, allGames, "0", true, false, null);
        addZone(cardGames, allGames, "1_solo", true, false, null);
        addZone(cardGames, allGames, "0_solo", true, false, null);
        addZone(cardGames, allGames, "poker", true, false, null);
        addZone(cardGames, allGames, "maubinh", true, false, null);

        // A minimum and maximum of one keeps exactly one tab checked, so updateGameList always
        // gets a non-null checked button.
        gameCategoryButtonGroup = new ButtonGroup<>();
        gameCategoryButtonGroup.setMinCheckCount(1);
        gameCategoryButtonGroup.setMaxCheckCount(1);

        gameCategoryTable = new VisTable();
        gameCategoryTable.pad(12).defaults().space(12);

        // With hideSensitiveFunction, only the slot tab exists, so index 0 means slots and
        // layoutUI clamps any larger saved index.
        if (!App.instance.hideSensitiveFunction) {
            addGameCategory(App.getString("ALL_GAME"), allGames);
            addGameCategory(App.getString("CARD_GAME"), cardGames);
        }
        addGameCategory(App.getString("SLOT_GAME"), slotGames);
        ui.addActor(gameCategoryTable);

        // Requests pot amounts every 10 seconds with animation; updatePotData returns at once
        // while the lobby is hidden or no shown zone has a pot.
        ui.addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
            @Override
            public void run() {
                updatePotData(true);
            }
        }), Actions.delay(10))));

        // Runs every 20 seconds but sends only if at least 10000 ms have passed since the last
        // successful send.
        ui.addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastRetrieveBreakJarTime < 10000)
                    return;
                retrievePlayerBreakJar();
            }
        }), Actions.delay(20))));

        // The lobby drops the guide button that the super class created.
        guideButton.remove();
    }

    /**
     * Rebuilds the six winner rows in a fixed order. New rows show "UNAVAILABLE" and "0" until the
     * next winner response, which can be up to 20 seconds after a relayout.
     */
    private void updateBreakJarList() {
        breakJarGroup.clearChildren();
        breakJarGroup.addActor(createPlayerBreakJar("mini_poker", new MiniPokerCallback()));
        breakJarGroup.addActor(createPlayerBreakJar("exploring_egypt", new SlotGameSelectionCallback()));
        breakJarGroup.addActor(createPlayerBreakJar("holy_sword", new HolySwordCallback()));
        breakJarGroup.addActor(createPlayerBreakJar("aladdin", new ShowAladdinDialogCallback()));
        breakJarGroup.addActor(createPlayerBreakJar("lan_wai_fong", new ShowLanWaiFongDialogCallback()));
        breakJarGroup.addActor(createPlayerBreakJar("thunder_transmission", new ShowThunderDialogCallback()));
    }

    /**
     * Requests the latest winner per game. The response is a count and then, for each entry, an
     * ASCII code, a name and a long amount. Codes with no matching row are read and ignored.
     */
    synchronized private void retrievePlayerBreakJar() {
        try {
            App.send(new OutboundMessage("GET_LATEST_EXPLOSIVE_PLAYERS"), new ResponseProcessor() {
                @Override
                public void process(InboundMessage inboundMessage) throws Exception {
                    byte potCount = inboundMessage.readByte();

                    for (int i = 0; i < potCount; i++) {
                        String potCode = inboundMessage.readAscii();
                        String playerFullName = inboundMessage.readString();
                        long amount = inboundMessage.readLong();

                        // Names match createPlayerBreakJar, for example "mini_poker" becomes
                        // "MINI_POKER_FULL_NAME_BREAK_JAR" and "MINI_POKER_AMT_BREAK_JAR".
                        VisLabel label = breakJarGroup.findActor(potCode.toUpperCase() + "_FULL_NAME_BREAK_JAR");

                        if (label != null) {
                            label.setText(playerFullName);
                        }

                        label = breakJarGroup.findActor(potCode.toUpperCase() + "_AMT_BREAK_JAR");

                        if (label != null) {
                            label.setText(StringUtil.formatMoney(amount));
                        }
                    }
                }
            }, false, false);
            // The stamp is set once send returns, not when the response arrives; if send throws,
            // the stamp is not set and the next tick retries.
            lastRetrieveBreakJarTime = System.currentTimeMillis();
        } catch (Exception ex) {
            App.handleException(ex);
        }
    }

    /**
     * Builds one winner row: a background button that runs the game's callback, an icon named
     * "ic_" + lowercase code + "_sm", a name label and an amount label, both named for lookup by
     * retrievePlayerBreakJar.
     */
    private Button createPlayerBreakJar(String iconName, final Callback callback) {
        Button btn = App.createImageButton("reward_jar_row_bg", new Callback() {
            @Override
            public void call() throws Exception {
                callback.call();
            }
        });
        VisImage icon = new VisImage("ic_" + iconName.toLowerCase() + "_sm");

        VisLabel lblStarAmount = new VisLabel("0", "small");
        lblStarAmount.setColor(new Color(0xe9cb3cff));
        lblStarAmount.setWidth(192);

        VisLabel lblFullName = new VisLabel(App.getString("UNAVAILABLE"), "small");
        lblFullName.setName(iconName.toUpperCase() + "_FULL_NAME_BREAK_JAR");
        lblFullName.setColor(new Color(0xc6c8ddff));
        lblFullName.setWidth(192);

        // The icon is centred at x 28; both labels are left-aligned at x 80, with the name 14
        // above and the amount 14 below the row's vertical middle.
        icon.setPosition(28, btn.getHeight() / 2, Align.center);
        lblFullName.setPosition(80, btn.getHeight() / 2 + 14, Align.left);
        lblStarAmount.setPosition(80, btn.getHeight() / 2 - 14, Align.left);

        btn.addActor(icon);
        btn.addActor(lblFullName);
        btn.addActor(lblStarAmount);

        lblStarAmount.setName(iconName.toUpperCase() + "_AMT_BREAK_JAR");

        return btn;
    }

    /**
     * Rebuilds the tiles for the checked tab and recomputes noGameContainsPot from them. It then
     * saves the tab index and fetches pots at once.
     */
    private void updateGameList() {
        VisTextButton checked = gameCategoryButtonGroup.getChecked();
        zoneGroup.clearChildren();
        noGameContainsPot = true;
        VerticalGroup fill = null;

        // The unchecked cast relies on addGameCategory having stored the tab's zone list.
        for (GameZone zone : (List<GameZone>) checked.getUserObject()) {
            if (zone.containPot) {
                noGameContainsPot = false;
            }
            Button btnGame = createGameZoneButton(zone);
            // Short buttons are stacked in pairs inside a vertical column
            if (btnGame.getPrefHeight() < 240) {
                if (fill == null) {
                    fill = new VerticalGroup().space(26).padTop(3);
                    zoneGroup.addActor(fill);
                    fill.addActor(btnGame);
                } else {
                    fill.addActor(btnGame);
                    fill = null;
                }
            } else {
                zoneGroup.addActor(btnGame);
                fill = null;
            }
        }

        // The index is saved under "categoryIndex" in the "lobby" preferences, and flush writes it
        // at once so layoutUI can restore it later.
        Preferences preferences = Gdx.app.getPreferences("lobby");
        preferences.putInteger("categoryIndex", gameCategoryButtonGroup.getCheckedIndex());
        preferences.flush();

        // The pots of the games just shown are fetched at once; the poller in createUI keeps them
        // fresh.
        updatePotData(true);
    }

    /**
     * Disabled zones get a null callback and a centred COMING_SOON label. Pot zones get a named
     * table whose user object is an empty id-to-label map that updatePotData fills.
     */
    private Button createGameZoneButton(GameZone zone) {
        String zoneCode = zone.code;
        boolean enabled = zone.enabled;
        VisImageButton btnGame = UI.createImageButton("ic_" + zoneCode, enabled ? zone.callBack : null);
        VisTable table;

        if (zone.containPot) {
            // Icons at most 200 high put the pot table's centre at y 44, taller ones at y 51,
            // always centred horizontally.
            boolean isSmallItem = btnGame.getImage().getPrefHeight() <= 200;

            table = new VisTable();
            table.setName(zoneCode.toUpperCase() + "PotTable");
            table.setUserObject(new LinkedHashMap<Integer, AnimatedNumberLabel>());
            if (isSmallItem) {
                table.setPosition(btnGame.getPrefWidth() / 2, 44, Align.center);
            } else {
                table.setPosition(btnGame.getPrefWidth() / 2, 51, Align.center);
            }
            btnGame.addActor(table);
        }

        if (!enabled) {
            btnGame.setDisabled(true);
            VisLabel lblComingSoon = new VisLabel(App.getString("COMING_SOON"), "b-x-large", new Color(0x08330cff));
            lblComingSoon.setPosition(btnGame.getWidth() / 2, btnGame.getHeight() / 2, Align.center);
            btnGame.addActor(lblComingSoon);
        }
        return btnGame;
    }

    /**
     * The button is as wide as its image and as high as the image plus the label plus 8. The label
     * sits in a second row with -16 top padding, so it overlaps the image bottom.
     */
    public static Button createTaggedButton(String tag, String drawable, Callback callback) {
        VisImageButton btn = UI.createImageButton(drawable, callback);
        VisLabel label = new VisLabel(App.getString(tag), "b-small", new Color(0xb1b1b1ff));
        btn.setSize(btn.getStyle().imageUp.getMinWidth(), btn.getStyle().imageUp.getMinHeight() + label.getHeight() + 8);
        btn.row();
        btn.add(label).padTop(-16);
        return btn;
    }

    /**
     * Builds the avatar button that opens the profile for profileScreen, with a name plate behind
     * it. The plate is 72 high and 160 wider than the packed name, and the name starts 120 in from
     * its left.
     */
    public static Button createCPlayerButton(String profileScreen) {
        CPlayer cPlayer = App.getCPlayer();
        VisImage bgPlayer = new VisImage("bg_player_profile");
        VisLabel lblName = new VisLabel(cPlayer.getFullName(), "b-large");
        lblName.pack();
        lblName.setName("cplayerFullName");
        lblName.setAlignment(Align.center);

        bgPlayer.setSize(lblName.getWidth() + 160, 72);
        lblName.setHeight(bgPlayer.getHeight());

        bgPlayer.setPosition(0, 20, Align.bottomLeft);
        lblName.setPosition(bgPlayer.getX() + 120, bgPlayer.getY() + 1);

        Button btnPlayer = App.instance.tc.createAvatarButton(cPlayer.getAvatar(), "btn_player96");
        UI.addClickCallback(btnPlayer, new ShowProfileCallback(cPlayer.getId(), profileScreen));
        btnPlayer.setSize(96, 96);
        btnPlayer.setName("cplayerButton");
        // Both are inserted at index 0, so the background ends up first and is drawn under the
        // name, which is drawn under the avatar.
        btnPlayer.addActorAt(0, lblName);
        btnPlayer.addActorAt(0, bgPlayer);
        return btnPlayer;
    }

    /**
     * Each footer button is placed from the one before it, so this order is required. Left of the
     * merchant button, each right edge sits 32 left of the previous button's x. To its right, each
     * left edge sits 32 past the previous button's right edge.
     */
    @Override
    public void layoutUI(boolean isTransition) throws Exception {
        breakJarPanel.setPosition(20, App.clientHH - 30, Align.left);
        zoneGroupPanel.setPosition(360, App.clientHH - 30, Align.left);

        // Uses exitButton and imButton from the super class, which must already be placed.
        playerButton.setPosition(exitButton.getX() + exitButton.getWidth() + 50, App.clientHeight, Align.topLeft);
        ui.findActor("cplayerStarBalance").setPosition(App.clientHW, App.clientHeight - 40, Align.center);
        VisImage bgFooter = ui.findActor("bg_footer");
        bgFooter.setWidth(App.clientWidth - 100);
        bgFooter.setPosition(App.clientHW, 0, Align.bottom);

        // The two floating containers are shown only when hideCardGame is false; the footer
        // buttons below are hidden when it is true.
        if (!App.instance.hideCardGame) {
            FloatAccordion.show(MiniGameContainer.class, MiniGameContainer.getMiniGameFactory());
            FloatAccordion.show(RewardJarContainer.class, RewardJarContainer.getRewardJarFactory());
        }

        topRichButton.setPosition(imButton.getX() - 50, App.clientHeight - 40, Align.right);
        merchantButton.setPosition(App.clientHW, -17, Align.bottom);
        merchantButton.setVisible(!App.instance.hideCardGame);

        transferButton.setPosition(merchantButton.getX() - 32, 0, Align.bottomRight);
        transferButton.setVisible(!App.instance.hideCardGame);
        buyScButton.setPosition(transferButton.getX() - 32, 0, Align.bottomRight);
        buyScButton.setVisible(!App.instance.hideCardGame);
        rechargeButton.setPosition(buyScButton.getX() - 32, 0, Align.bottomRight);
        rechargeButton.setVisible(!App.instance.hideCardGame);
        giftCodeButton.setPosition(merchantButton.getX() + merchantButton.getWidth() + 32, 0, Align.bottomLeft);
        giftCodeButton.setVisible(!App.instance.hideCardGame);
        fanpageButton.setPosition(giftCodeButton.getX() + giftCodeButton.getWidth() + 32, 0, Align.bottomLeft);
        fanpageButton.setVisible(!App.instance.hideCardGame);
        notificationButton.setPosition(fanpageButton.getX() + fanpageButton.getWidth() + 32, 0, Align.bottomLeft);
        notificationButton.setVisible(!App.instance.hideCardGame);
        teleBotButton.setPosition(notificationButton.getX() + notificationButton.getWidth() + 32, 0, Align.bottomLeft);
        teleBotButton.setVisible(!App.instance.hideCardGame);

        // The tab bar is 450 by 48, centred horizontally and 168 below the top edge.
        gameCategoryTable.setSize(480 - 30, 48);
        gameCategoryTable.setPosition(App.clientWidth / 2, App.clientHeight - 168, Align.center);

        // The jar image and the speaker read gameCategoryTable's y, so the table must be
        // positioned before them.
        monJarImg.setPosition(20, gameCategoryTable.getY() - 30, Align.bottomLeft);

        headline.setSize(App.clientWidth - imgSpeaker.getPrefWidth(), 34);

        imgSpeaker.setPosition(20, gameCategoryTable.getY() + gameCategoryTable.getPrefHeight() - 10, Align.bottomLeft);
        headline.setPosition(imgSpeaker.getX() + imgSpeaker.getPrefWidth() + 20, imgSpeaker.getY(), Align.bottomLeft);

        Preferences preferences = Gdx.app.getPreferences("lobby");
        // hideCardGame always starts on the first category. Otherwise the index saved by
        // updateGameList is restored, as far as that category is offered now.
        int index = App.instance.hideCardGame ? 0 : preferences.getInteger("categoryIndex", 0);
        // The saved index is clamped to the tabs that exist, for example saved 2 with only the
        // slot tab gives 0.
        index = Math.min(index, gameCategoryButtonGroup.getButtons().size - 1);
        gameCategoryButtonGroup.getButtons().get(index).setChecked(true);

        // Both lists are rebuilt on every layout, so the winner rows reset to placeholders each
        // time.
        updateBreakJarList();
        updateGameList();

        // The lobby removes the chat button from the super class.
        chatButton.remove();
        // The top-rich button takes the friend button's place.
        friendButton.remove();
    }

    @Override
    public Place createChildPlace(String code) {
        // Every code, including the card zone codes, opens a Zone.
        return new Zone(code, this);
    }

    /**
     * Pauses and closes the app's websocket when one exists, before place_close handles the
     * callback and the silent flag.
     */
    @Override
    public void close(Callback callback, boolean silent) throws Exception {
        AbstractWebSocketClient wsClient = App.instance.ws;
        if (wsClient != null) {
            wsClient.pause();
            wsClient.close();
        }
        place_close(callback, silent);
    }

    /**
     * Returns without doing anything if code or target is null or empty. For "table", it first
     * fetches the table data and stores it on the player, then navigates; any other code navigates
     * straight away.
     */
    public void navigate(String code, final String target, final String password, final byte gameMode) throws Exception {
        if (code == null || code.isEmpty() || target == null || target.isEmpty())
            return;
        if (code.equals("table")) {
            OutboundMessage req = new OutboundMessage("GET_TABLE_DATA");
            // Adds the "Lobby." prefix when the target lacks it, for example "abc" becomes
            // "Lobby.abc".
            req.writeAscii(target.indexOf("Lobby.") != 0 ? "Lobby." + target : target);
            App.send(req, new ResponseProcessor() {
                @Override
                public void process(InboundMessage resp) throws Exception {
                    // The owner name and each player record are read and discarded only to reach the
                    // attributes that follow. The field order must match the server's (and Zone's).
                    resp.readString();
                    byte playerCount = resp.readByte();
                    for (int i = 0; i < playerCount; i++) {
                        resp.readLong();
                        resp.readString();
                        resp.readAscii();
                        resp.readShort();
                        resp.readLong();
                        resp.readLong();
                        resp.readLong();
                        resp.readByte();
                    }
                    Map<String, String> attrs = new LinkedHashMap<>();
                    byte attrCount = resp.readByte();
                    for (int j = 0; j < attrCount; j++) {
                        String attrKey = resp.readAscii();
                        String attrValue = resp.readString();
                        attrs.put(attrKey, attrValue);
                    }
                    // Table type and bet id follow the attributes, and are stored with them on the
                    // current player before the move.
                    byte tableType = resp.readByte();
                    byte betAmtId = resp.readByte();
                    App.getCPlayer().setTableAttrs(attrs);
                    App.getCPlayer().setTableType(tableType);
                    App.getCPlayer().setTableBetAmtId(betAmtId);
                    // Strips the 6-character "Lobby." prefix, so "Lobby.abc" becomes "abc".
                    String place = target;
                    if (place.indexOf("Lobby.") == 0) {
                        place = place.substring(6);
                    }
                    // The lobby is found from the current place rather than this object; if none
                    // is found, nothing happens.
                    Lobby lobby = UI.currentPlace.findLobby();
                    if (lobby != null) {
                        lobby.gotoPlace(place, password, gameMode, null);
                    }
                }
            }, true, true);
        } else {
            String place = target;
            if (place.indexOf("Lobby.") == 0) {
                place = place.substring(6);
            }
            Lobby lobby = UI.currentPlace.findLobby();
            if (lobby != null) {
                lobby.gotoPlace(place, password, gameMode, null);
            }
        }
    }
}
