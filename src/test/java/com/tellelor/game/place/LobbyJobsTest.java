/*
 * Drives the lobby of a running desktop client: jackpots and categories, the headline ticker,
 * rankings, event posts, outside links, settings, chat and server pushes. Operator sends text
 * commands to the server, and Backstage prepares server state, mostly before login so that the
 * lobby's first load sees it. OtherPlayer is a second logged-in player on its own socket. The
 * small helpers below read the stage and are meant to be called on the render thread, through
 * onRender or inside waitFor's conditions. closeWhatIsLeft clears the chat boxes after each test.
 */
package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.alertShows;
import static com.tellelor.game.RunningClient.button;
import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.find;
import static com.tellelor.game.RunningClient.findAll;
import static com.tellelor.game.RunningClient.label;
import static com.tellelor.game.RunningClient.logInToLobby;
import static com.tellelor.game.RunningClient.onRender;
import static com.tellelor.game.RunningClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.OtherPlayer;
import com.tellelor.game.RunningClient;
import com.tellelor.game.UI;
import com.tellelor.game.core.Room;
import com.tellelor.game.core.Zone;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.HeadLine;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.server.Backstage;
import com.tellelor.server.Operator;
import com.tellelor.util.StringUtil;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the lobby, its chat, its settings and the server's pushes, run in the desktop client
 * against a fresh stand-in server each; a second player on its own socket where two take part.
 */
class LobbyJobsTest extends AgainstStandIn {
    /**
     * namesIn treats any label that matches one of these as a player name, and the list order is
     * the expected Top Rich order.
     */
    private static final List<String> NAMES = List.of("Người chơi Demo", "Minh Anh", "Lan Hương");
    /**
     * Built anew before each test, around that test's server.
     */
    private Operator operator;

    @BeforeEach
    void makeOperator() throws Exception {
        operator = new Operator(server);
    }

    @AfterEach
    void closeWhatIsLeft() throws Exception {
        // Removes every chat box and its background actor so that none is left for the next test's
        // finders.
        onRender(() -> {
            for (ChatBox box : findAll(ChatBox.class, b -> true)) {
                box.bg.remove();
                box.remove();
            }
            return null;
        });
    }

    private static Lobby lobby() {
        // Casts the current place, and fails with ClassCastException when the client is not in the
        // lobby.
        return (Lobby) UI.currentPlace;
    }

    private static <T extends Actor> T shown(Class<T> type) throws Exception {
        // Waits until an actor of that type is on the stage, then fetches it on the render thread,
        // since waitFor only checks.
        waitFor(() -> find(type, a -> true) != null);
        return onRender(() -> find(type, a -> true));
    }

    private static void closeDialogs() throws Exception {
        onRender(() -> {
            // Removes each dialog at once rather than hiding it, so the next step starts with none
            // open.
            findAll(VisDialog.class, d -> true).forEach(Actor::remove);
            return null;
        });
    }

    /** The players' names a dialog lists, top to bottom (on the render thread, as the finders). */
    private static List<String> namesIn(Actor dialog) {
        // Filtering by NAMES drops every other label in the dialog.
        return findAll(Label.class, l -> l.isDescendantOf(dialog)).stream()
                .map(l -> l.getText().toString()).filter(NAMES::contains).toList();
    }

    /** The text of the label or button of that name (on the render thread). */
    private static String text(String name) {
        Actor actor = App.getStage().getRoot().findActor(name);
        // Any other actor type under that name fails the Label cast.
        return actor instanceof TextButton ? ((TextButton) actor).getText().toString() : ((Label) actor).getText().toString();
    }

    /** Clicks the actor once its middle is on the screen, where a click reaches it. */
    private static boolean clickInView(Actor actor) {
        Vector2 middle = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        // The middle must lie strictly inside the stage, and click runs only when it does.
        return middle.x > 0 && middle.x < App.getStage().getWidth() && middle.y > 0
                && middle.y < App.getStage().getHeight() && click(actor);
    }

    /** Whether the market is open on that tab (on the render thread). */
    private static boolean marketShows(String tab) {
        // A tab counts as open when its named TextButton is checked.
        return find(TextButton.class, b -> tab.equals(b.getName()) && b.isChecked()) != null;
    }

    @Test
    void theLobbyShowsThePotsAndTheLatestJackpotsAndKeepsTheCategory() throws Exception {
        // Done before login so that this jackpot is among the latest ones the lobby loads.
        Backstage.breakJar(server, "MINI_POKER", 1000, "minh");
        logInToLobby("demo", "123456");
        waitFor(() -> "Minh Anh".equals(text("MINI_POKER_FULL_NAME_BREAK_JAR")));
        assertEquals(StringUtil.formatMoney(1_000_000), onRender(() -> text("MINI_POKER_AMT_BREAK_JAR")));
        // Exactly one label in the HOLY_SWORD pot table must show 10,000,000.
        waitFor(() -> findAll(Label.class, l -> l.isDescendantOf(App.getStage().getRoot().findActor("HOLY_SWORDPotTable"))
                && l.getText().toString().equals(StringUtil.formatMoney(10_000_000))).size() == 1);

        waitFor(() -> click(button(App.getString("CARD_GAME"))));
        waitFor(() -> App.getStage().getRoot().findActor("HOLY_SWORDPotTable") == null);
        // Picking CARD_GAME stores category index 1 in the lobby preferences.
        assertEquals(1, Gdx.app.getPreferences("lobby").getInteger("categoryIndex"));
        waitFor(() -> click(button(App.getString("ALL_GAME"))));
        waitFor(() -> App.getStage().getRoot().findActor("HOLY_SWORDPotTable") != null);

        // A jackpot row opens its game; the balance buttons open the market and the own profile.
        waitFor(() -> click(App.getStage().getRoot().findActor("MINI_POKER_FULL_NAME_BREAK_JAR").getParent()));
        // Clicking the row, which is the parent of the name label, opens mini poker; it counts as
        // open once NakedDialog.instanceByClass has an entry for it.
        waitFor(() -> NakedDialog.instanceByClass.get(MiniPokerDialog.class) != null);
        onRender(() -> {
            NakedDialog.instanceByClass.get(MiniPokerDialog.class).hide();
            return null;
        });
        // The balance button opens the market on its BUY_STAR tab, and the player button opens the
        // player's own profile.
        waitFor(() -> click(App.getStage().getRoot().findActor("cplayerStarBalance")));
        waitFor(() -> marketShows("BUY_STAR"));
        closeDialogs();
        waitFor(() -> click(App.getStage().getRoot().findActor("cplayerButton")));
        shown(CPlayerProfileTabbedDialog.class);
    }

    @Test
    void theHeadlineTickerRunsThePagesLinesAndPushedOnesThatOpenTheirLink() throws Exception {
        logInToLobby("demo", "123456");
        // Before the push, the ticker holds one line, which comes from the headline page.
        waitFor(() -> findAll(Label.class, l -> l.isDescendantOf(lobby().headline)).size() == 1);
        operator.run("HEADLINE.CREATE demo vh://topRich Đại gia tuần này đã lộ diện");
        // The line scrolls in from the right; it is clicked once its middle is in sight.
        waitFor(() -> {
            Label line = label("Đại gia tuần này đã lộ diện");
            return line != null && line.getX() + line.getWidth() / 2 > 0 && clickInView(line);
        });
        shown(TopRichDialog.class);

        // A second ticker of a path made while the first one's page is on its way runs too.
        Backstage.slowPage(server, "/list_head_lines.jsp", 1000);
        // The headline page is slowed so that the second ticker is made while the first one's
        // request is still open. Both tickers use the same path.
        HeadLine first = onRender(() -> new HeadLine("*,Lobby.twice"));
        Thread.sleep(300);
        HeadLine second = onRender(() -> new HeadLine("*,Lobby.twice"));
        onRender(() -> {
            lobby().getUI().addActor(first);
            lobby().getUI().addActor(second);
            return null;
        });
        // Each ticker must end up with its own line.
        waitFor(() -> find(Label.class, l -> l.isDescendantOf(first)) != null && find(Label.class, l -> l.isDescendantOf(second)) != null);
        onRender(() -> {
            first.remove();
            // Both tickers are removed so that neither stays in the lobby; the block's value is
            // the result of second.remove().
            return second.remove();
        });
    }

    @Test
    void topRichRanksThePlayersByStarsAndARowOpensThatProfile() throws Exception {
        logInToLobby("demo", "123456");
        // The rank button is found by its ic_rank image.
        waitFor(() -> click(find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable("ic_rank"))));
        TopRichDialog dialog = shown(TopRichDialog.class);
        // Demo has 1,000,000 stars; Minh and Lan have 500,000 each and stand by their ids.
        waitFor(() -> namesIn(dialog).equals(NAMES));

        Label minh = onRender(() -> label("Minh Anh"));
        // Clicks the Button in the dialog that holds Minh's label, which is his row.
        waitFor(() -> click(find(Button.class, b -> b.isDescendantOf(dialog) && minh.isDescendantOf(b))));
        PlayerProfileDialog profile = shown(PlayerProfileDialog.class);
        waitFor(() -> find(Label.class, l -> l.isDescendantOf(profile) && l.getText().toString().equals("Minh Anh")) != null);
    }

    @Test
    void theZonesTopScoreRanksItsPlayersWithTheirLevel() throws Exception {
        // Lan has 800 and Minh 2500 in the poker zone, while Demo's 9000 is in zone "0". The poker
        // list therefore holds only Minh and then Lan, the higher score first.
        Backstage.addScore(server, "lan", "poker", 800);
        Backstage.addScore(server, "minh", "poker", 2500);
        Backstage.addScore(server, "demo", "0", 9000);
        RunningClient.enterZone("poker");
        waitFor(() -> RunningClient.clickFound(find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable("ic_rank"))));
        TopScoreDialog dialog = shown(TopScoreDialog.class);
        waitFor(() -> namesIn(dialog).equals(List.of("Minh Anh", "Lan Hương")));
        // The rows must include a level image for level 3 and one for level 1.
        assertTrue(onRender(() -> find(VisImage.class, i -> i.isDescendantOf(dialog) && i.getDrawable() == App.getLevelDrawable(3)) != null
                && find(VisImage.class, i -> i.isDescendantOf(dialog) && i.getDrawable() == App.getLevelDrawable(1)) != null));
    }

    @Test
    void eventPostsOpenTheirLinkAndPromotionsComeFromTheirPage() throws Exception {
        logInToLobby("demo", "123456");
        // The posts' reply handled before the dialog's layout, as a quick reply is.
        EventNotificationDialog early = onRender(EventNotificationDialog::new);
        // Waiting until the client is idle lets the posts' reply be handled before App.showDialog
        // lays the dialog out.
        waitFor(() -> !RunningClient.busy());
        onRender(() -> App.showDialog(early));
        waitFor(() -> button("Khuyến mãi") != null && label("Đua top Đại gia tuần này") != null);
        // Another category shows a logo anew and frees the one before; closing frees the last.
        Texture first = onRender(LobbyJobsTest::eventLogo);
        // Keeps the first category's logo texture to compare against after switching.
        waitFor(() -> click(button("Khuyến mãi")));
        waitFor(() -> eventLogo() != first);
        Texture second = onRender(LobbyJobsTest::eventLogo);
        onRender(() -> {
            early.hide();
            return null;
        });
        // A texture handle of 0 means the texture was disposed: switching must free the first
        // logo, and hiding must free the last one.
        assertTrue(first.getTextureObjectHandle() == 0 && second.getTextureObjectHandle() == 0);
        Thread.sleep(250);
        // The NOTIFICATION label's parent is the button that opens the posts again.
        waitFor(() -> click(label(App.getString("NOTIFICATION")).getParent()));
        shown(EventNotificationDialog.class);
        waitFor(() -> button("Khuyến mãi") != null);
        waitFor(() -> click(label("Đua top Đại gia tuần này")));
        waitFor(() -> click(button(App.getString("JOIN_THE_EVENT"))));
        shown(TopRichDialog.class);

        onRender(() -> {
            // Reloads the promotions from their page. Under sc, an amount of 200,000 then earns 20
            // and an amount of 50,000 earns 0.
            App.getCPlayer().updatePromotion();
            return null;
        });
        waitFor(() -> App.getCPlayer().getPromotionRate("sc", 200_000) == 20);
        assertEquals(0, App.getCPlayer().getPromotionRate("sc", 50_000));
    }

    /** The texture of the event list's logo, the image beside its light ray. */
    private static Texture eventLogo() {
        // The logo is child 1 of the light ray's parent.
        VisImage ray = find(VisImage.class, i -> i.getDrawable() == App.getDrawable("hs_light_ray"));
        return ((TextureRegionDrawable) ((VisImage) ray.getParent().getChild(1)).getDrawable()).getRegion().getTexture();
    }

    @Test
    void theFanPageAndTelegramButtonsOpenTheAppDataLinks() throws Exception {
        logInToLobby("demo", "123456");
        // Keeps the real Net for delegation and for restoring afterwards.
        Net net = Gdx.net;
        List<String> opened = new CopyOnWriteArrayList<>();
        // Wraps Gdx.net so that openURI only records the link, while every other call goes to the
        // real Net.
        Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[] {Net.class}, (proxy, method, args) -> {
            if (method.getName().equals("openURI")) {
                return opened.add((String) args[0]);
            }
            return method.invoke(net, args);
        });
        try {
            waitFor(() -> click(label(App.getString("FANPAGE")).getParent()));
            waitFor(() -> click(label(App.getString("TELEGRAM_BOT")).getParent()));
            waitFor(() -> opened.size() == 2);
        } finally {
            // Restored in finally so that a failed wait doesn't leave the wrapper in place for
            // later tests.
            Gdx.net = net;
        }
        // Both links, in click order, from the server's app data.
        assertEquals(List.of("https://fanpage.example/", "https://telegram.example/bot"), opened);
    }

    @Test
    void theSettingsTurnSoundAndMusicOffAndKeepThatInPrefs() throws Exception {
        logInToLobby("demo", "123456");
        String[] entries = {App.getString("SETTING.SOUND_IN_GAME"), App.getString("SETTING.BACKGROUND_MUSIC")};
        // The first pass expects both boxes checked and turns them off; the second pass expects
        // them unchecked and turns them back on.
        for (boolean on : new boolean[] {false, true}) {
            // The menu opens the settings on each pass, and closeDialogs shuts them at the end.
            waitFor(() -> click(lobby().menuButton));
            for (String entry : entries) {
                waitFor(() -> find(VisCheckBox.class, c -> c.getText().toString().equals(entry)) != null);
                assertEquals(!on, onRender(() -> find(VisCheckBox.class, c -> c.getText().toString().equals(entry)).isChecked()));
                waitFor(() -> click(find(VisCheckBox.class, c -> c.getText().toString().equals(entry))));
            }
            // Sound and music must follow the boxes, and the setting preferences must keep the new
            // state.
            waitFor(() -> App.instance.sound.isEnabled() == on && App.instance.backgroundMusic.isEnabled() == on);
            assertEquals(on, Gdx.app.getPreferences("setting").getBoolean("soundEnabled"));
            assertEquals(on, Gdx.app.getPreferences("setting").getBoolean("backgroundMusicEnabled"));
            closeDialogs();
        }
    }

    /** The chat box's lines, "name: text" without the colour markup (on the render thread). */
    private static List<String> chatLines() {
        // The regex removes every [..] tag, so "[RED]Minh Anh[]: hi" reads "Minh Anh: hi".
        return findAll(Label.class, l -> l.isDescendantOf(lobby().chatbox.contentTable)).stream()
                .map(l -> l.getText().toString().replaceAll("\\[[^]]*]", "")).toList();
    }

    private static void say(OtherPlayer player, String text) {
        // A world chat line is the text, then the channel byte.
        player.send("CHAT.SEND", m -> {
            m.writeString(text);
            m.writeByte(ChatBox.CHANNEL_WORLD);
        });
    }

    @Test
    void chatLinesAndBroadcastsReachBothPlayersWithHistoryAndTheUnreadBadge() throws Exception {
        // try-with-resources closes Minh's socket even when an assertion fails.
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // Minh subscribes to world chat and sends 20 lines before Demo logs in, so those lines
            // reach Demo only as history.
            minh.request("CHAT.SUBS", m -> m.writeByte(ChatBox.CHANNEL_WORLD));
            for (int i = 1; i <= 20; i++) {
                say(minh, "dòng " + i);
            }
            logInToLobby("demo", "123456");
            onRender(() -> {
                lobby().showChatbox();
                return null;
            });
            // The newest 15 first, then the 5 older ones once the box is pulled past its top,
            // once only, though a slow frame lets the next one ask again before the reply is handled.
            waitFor(() -> chatLines().size() == 15 && chatLines().get(14).equals("Minh Anh: dòng 20"));
            ScrollPane pane = lobby().chatbox.scrollPane;
            Thread.sleep(250);
            onRender(() -> {
                // Scrolls to the top and flings; the 500 ms sleep on the render thread makes the
                // slow frame.
                pane.setScrollY(0);
                pane.fling(1, 0, 0);
                pane.act(0);
                Thread.sleep(500);
                return null;
            });
            waitFor(() -> !pane.isFlinging() && chatLines().size() >= 20);
            assertEquals(IntStream.rangeClosed(1, 20).mapToObj(i -> "Minh Anh: dòng " + i).toList(), onRender(LobbyJobsTest::chatLines));

            onRender(() -> {
                lobby().chatbox.textField.setText("Chào Minh");
                return null;
            });
            waitFor(() -> clickInView(lobby().chatbox.sendButton));
            InboundMessage line = minh.next("CHAT.MSG");
            // The pushed line reads as the channel, the sender's name, then the text.
            assertEquals(ChatBox.CHANNEL_WORLD, line.readByte());
            assertEquals("Người chơi Demo", line.readString());
            assertEquals("Chào Minh", line.readString());
            // Send again with the field now empty: no line.
            waitFor(() -> clickInView(lobby().chatbox.sendButton));
            // There is still only one line from Demo, so the empty send added nothing.
            assertEquals(1, onRender(() -> chatLines().stream().filter(l -> l.startsWith("Người chơi Demo")).count()));
            say(minh, "Chào Demo");
            waitFor(() -> chatLines().contains("Minh Anh: Chào Demo"));

            operator.run("BROADCAST * Máy chủ bảo trì lúc 23h");
            InboundMessage broadcast = minh.next("BROADCAST");
            // The first string is skipped; the second is the message.
            broadcast.readString();
            assertEquals("Máy chủ bảo trì lúc 23h", broadcast.readString());
            // The client shows a broadcast as a line from Hệ thống.
            waitFor(() -> chatLines().contains("Hệ thống: Máy chủ bảo trì lúc 23h"));

            // A line that comes while the box is closed is counted on the chat button.
            waitFor(() -> click(lobby().chatbox.bg));
            // The box counts as closed once it has no parent.
            waitFor(() -> lobby().chatbox.getParent() == null);
            say(minh, "Còn đó không?");
            // The unread count is the label named chatUnreadCount inside the chat button.
            waitFor(() -> ((Label) lobby().chatButton.findActor("chatUnreadCount")).getText().toString().equals("1"));

            // Text with the debug prefix runs a debug command instead of going out.
            onRender(() -> {
                lobby().showChatbox();
                // The debug# prefix with showUIExample opens a dialog titled UI Example.
                lobby().chatbox.textField.setText("debug#showUIExample");
                return null;
            });
            waitFor(() -> clickInView(lobby().chatbox.sendButton));
            waitFor(() -> {
                AppDialog dialog = find(AppDialog.class, d -> true);
                return dialog != null && find(Label.class, l -> l.isDescendantOf(dialog)
                        && l.getText().toString().equalsIgnoreCase("UI Example")) != null;
            });

            // A box on the group channel, the field's first value, loads its history too.
            minh.send("CHAT.SEND", m -> {
                m.writeString("Nhóm họp lúc 8h");
                m.writeByte(ChatBox.CHANNEL_GROUP);
            });
            // Its reply comes once the line is kept.
            minh.request("CHAT.SUBS", m -> m.writeByte(ChatBox.CHANNEL_GROUP));
            ChatBox group = onRender(() -> new ChatBox(ChatBox.CHANNEL_GROUP));
            // The text is read raw here rather than through chatLines, so the colour markup [] is
            // still there.
            waitFor(() -> group.contentTable.hasChildren()
                    && ((Label) group.contentTable.getChild(0)).getText().toString().endsWith("Minh Anh[]: Nhóm họp lúc 8h"));
        }
    }

    @Test
    void pushesShowAlertsRibbonsBadgesBalancesAndPopups() throws Exception {
        logInToLobby("demo", "123456");
        // An alert push comes with a recharge button that opens the market on BUY_STAR.
        operator.run("ALERT demo 17 Bạn đã hết sao");
        waitFor(() -> alertShows("Bạn đã hết sao"));
        waitFor(() -> click(button(App.getString("RECHARGE"))));
        waitFor(() -> marketShows("BUY_STAR"));
        closeDialogs();

        operator.run("RIBBON_MESSAGE * Chúc mừng năm mới");
        operator.run("PM.UNREAD demo 3");
        operator.run("BALANCE_CHANGED demo 9000000 1234567");
        operator.run("SHOW_LUCKY_WHEEL demo");
        // One wait covers all four pushes: the ribbon text, 3 unread mails, a star balance of
        // 1,234,567 and the lucky wheel flag.
        waitFor(() -> label("Chúc mừng năm mới") != null && "3".equals(text("cplayerMailUnreadCount"))
                && StringUtil.formatMoney(1_234_567).equals(text("cplayerStarBalance")) && App.getCPlayer().shouldShowLuckyWheel());

        // An achievement push shows its text in a popup that CLOSE dismisses; the level-up push
        // below shows its title the same way.
        operator.run("ACHM_ACHIEVED demo poker WIN_10 5000 Thắng 10 ván");
        waitFor(() -> label("Thắng 10 ván") != null);
        waitFor(() -> click(button(App.getString("CLOSE"))));
        operator.run("UPDATE_LEVEL demo 3 4 Cao thủ");
        waitFor(() -> label("Cao thủ") != null);
        waitFor(() -> click(button(App.getString("CLOSE"))));
        waitFor(() -> label("Cao thủ") == null);
    }

    @Test
    void pushesNavigateToLinksAndPlaces() throws Exception {
        logInToLobby("demo", "123456");
        // NAVIGATE opens its link directly, while CONFIRM_NAVIGATE asks first and enters zone
        // poker on YES.
        operator.run("NAVIGATE demo vh://topRich");
        shown(TopRichDialog.class);
        closeDialogs();
        operator.run("CONFIRM_NAVIGATE demo vh://Lobby.poker Vào sảnh poker?");
        waitFor(() -> alertShows("Vào sảnh poker?"));
        waitFor(() -> click(button(App.getString("YES"))));
        waitFor(() -> UI.currentPlace instanceof Zone && UI.currentPlace.getId().equals("poker") && !RunningClient.busy());

        // room maubinh.1 enters room 1 of zone maubinh.
        operator.run("ENTER_PLACE demo room maubinh.1");
        waitFor(() -> UI.currentPlace instanceof Room && UI.currentPlace.getId().equals("1")
                && UI.currentPlace.getParent().getId().equals("maubinh") && !RunningClient.busy());
        // RELOAD asks where the player is and goes there: a room of another zone.
        Backstage.enter(server, "demo", "Lobby.1.0");
        // Backstage.enter with Lobby.1.0 placed Demo in room 0 of zone 1, which RELOAD must find.
        operator.run("RELOAD demo");
        waitFor(() -> UI.currentPlace instanceof Room && UI.currentPlace.getId().equals("0")
                && UI.currentPlace.getParent().getId().equals("1") && !RunningClient.busy());
    }
}
