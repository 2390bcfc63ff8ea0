/*
 * Drives the desktop client end to end against a server started for each test, through zones,
 * stakes, tables, chat, kicks, invitations and rooms. The helpers poll with waitFor until a
 * condition holds. They find actors by text, icon or ancestry, and retry a click until it lands. A
 * second account, OtherPlayer, speaks the message protocol directly to seat itself, chat, kick or
 * invite, and its pushes are read back with next. Most tests enter a zone, sit at a stake through
 * sitAt, and wait for what the screen must then show.
 */
package com.tellelor.game.core;

import static com.tellelor.game.RunningClient.alertShows;
import static com.tellelor.game.RunningClient.button;
import static com.tellelor.game.RunningClient.busy;
import static com.tellelor.game.RunningClient.click;
import static com.tellelor.game.RunningClient.find;
import static com.tellelor.game.RunningClient.findAll;
import static com.tellelor.game.RunningClient.label;
import static com.tellelor.game.RunningClient.logInToLobby;
import static com.tellelor.game.RunningClient.onRender;
import static com.tellelor.game.RunningClient.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.AgainstStandIn;
import com.tellelor.game.App;
import com.tellelor.game.OtherPlayer;
import com.tellelor.game.RunningClient;
import com.tellelor.game.UI;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.GameTable;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.PlayerProfileDialog;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.TableChatBox;
import com.tellelor.util.StringUtil;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the card zones and tables, in the desktop client against a fresh stand-in server
 * each; its bots play quickly and a hand starts only when the player is ready.
 */
class TableJobsTest extends AgainstStandIn {
    @BeforeAll
    static void settings() {
        // Set once for the class, before any test opens a table, so every table of the run uses
        // the same bot pace and countdown.
        System.setProperty("table.bot", "50");
        System.setProperty("table.countdown", "120");
    }

    /** Taps a stake in the zone and waits to be seated at the table it gives. */
    static GameTable sitAt(int stake) throws Exception {
        // The text is the stake in short money form, a space, and the localised star word, as the
        // zone's stake buttons read.
        String text = StringUtil.formatShortMoney(stake) + " " + App.getString("STAR");
        clickOn(() -> button(text));
        // The client counts as seated once the place is a loaded table, the client's seat id is 0
        // or more, and nothing shows busy; a negative seat id means the client only watches.
        waitFor(() -> UI.currentPlace instanceof GameTable && ((GameTable) UI.currentPlace).isLoaded()
                && ((GameTable) UI.currentPlace).getCPlayerSlotId() >= 0 && !busy());
        return (GameTable) UI.currentPlace;
    }

    /** Clicks the actor once it is there and nothing covers it. */
    static void clickOn(Callable<Actor> actor) throws Exception {
        // The actor is looked up again and clicked on every poll, so one that is replaced or
        // briefly covered is retried until click reports true.
        waitFor(() -> actor.call() != null && click(actor.call()));
    }

    /** The message of a KICK_PLAYER push. */
    static String kickMessage(InboundMessage push) {
        // The push carries a byte before the message text; it is read and dropped.
        push.readByte();
        return push.readString();
    }

    /** A header button of the current place, by its icon. */
    static Actor header(String icon) {
        // Matches the icon by drawable identity and only within the current place's UI, so a
        // button with the same icon elsewhere is not picked.
        return find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable(icon)
                && b.isDescendantOf(UI.currentPlace.getUI()));
    }

    /** The grade a seat shows after a hand, 0 for none. */
    static int grade(PCTableSlot slot) {
        // Grades 1 to 4 are tried in order, and the first whose image is inside the seat is
        // returned.
        for (int grade = 1; grade <= 4; grade++) {
            Drawable drawable = App.getDrawable("grade" + grade);
            if (find(Image.class, i -> i.getDrawable() == drawable && i.isDescendantOf(slot)) != null) {
                return grade;
            }
        }
        return 0;
    }

    static PCCardLine hand(GameTable table) {
        return table.getSlot(table.getCPlayerSlotId()).getCardSlot().getCardLine((byte) 0);
    }

    static Actor stateButton(GameTable table, String code) {
        // The map can be null before state data has loaded. A button counts only while it is
        // visible and on a stage, so hidden or detached turn buttons read as absent.
        Actor button = table.getStateButtonByCommandCode() == null ? null : table.getStateButtonByCommandCode().get(code);
        return button != null && button.isVisible() && button.getStage() != null ? button : null;
    }

    /** Seats another player at a table of the zone's lowest stake, with its client listening. */
    static String seat(OtherPlayer other, String zone) throws Exception {
        // Enters the zone, asks QUICK_PLAY with code 0 and a zero byte, enters the table path the
        // reply names, sets client mode 1, and asks for the table data so later table pushes reach
        // it.
        other.request("ENTER_CHILD_PLACE", m -> place(m, zone));
        InboundMessage reply = other.request("QUICK_PLAY", m -> {
            m.writeAscii("0");
            m.writeByte((byte) 0);
        });
        // The reply's first byte is skipped; the table path follows and is also returned to the
        // caller.
        reply.readByte();
        String path = reply.readAscii();
        other.request("ENTER_PATH_PLACE", m -> place(m, path));
        other.request("SET_CLIENT_MODE", m -> m.writeByte((byte) 1));
        other.request("GET_TABLE_DATA_EX", m -> m.writeAscii(""));
        return path;
    }

    /**
     * A place request is the id, an empty string and a zero byte, used for the zone and for the
     * table path alike.
     */
    static void place(OutboundMessage m, String id) {
        m.writeAscii(id);
        m.writeString("");
        m.writeByte((byte) 0);
    }

    /** Plays the client's turns until the hand's result shows: a state command each turn, and the chosen cards first. */
    static void playHand(GameTable table, Object... cardsFor) throws Exception {
        clickOn(() -> button(App.getString("READY")));
        // Turn buttons are looked for only after cards are dealt.
        waitFor(() -> !hand(table).getCards().isEmpty());
        waitFor(() -> {
            // Back in waitStart means the hand is over, which ends the polling.
            if (table.getState().code.equals("waitStart")) {
                return true;
            }
            // cardsFor holds pairs of command code and card count. The first pair whose button
            // shows is acted on each poll, so earlier pairs win when several show; for example
            // PASS_TURN comes before FIRE_CARD.
            for (int c = 0; c < cardsFor.length; c += 2) {
                Actor button = stateButton(table, (String) cardsFor[c]);
                if (button != null) {
                    // Cards still moving into the hand are not tapped.
                    boolean tapped = hand(table).getCards().stream().noneMatch(Actor::hasActions);
                    for (int i = 0; tapped && i < hand(table).getCards().size(); i++) {
                        PCCard card = hand(table).getCards().get(i);
                        // A card must be up exactly when its index is below the count, and each
                        // card that disagrees is tapped. With FIRE_CARD and 1, only card 0 ends up
                        // raised. A failed tap stops the pass.
                        if ((card.getState() == PCCard.STATE_UP) != (i < (int) cardsFor[c + 1])) {
                            tapped = click(card);
                        }
                    }
                    // The command is sent only when every tap in this pass landed; otherwise the
                    // next poll tries again from the cards' new states.
                    if (tapped) {
                        click(button);
                    }
                    // Stays false after a click too, so polling goes on until the hand returns to
                    // waitStart.
                    return false;
                }
            }
            return false;
        });
    }

    @Test
    void theZoneShowsItsStakesAndQuickPlaySeatsThePlayerWithBots() throws Exception {
        Zone zone = RunningClient.enterZone("1");
        // Stake buttons are told apart from the others by ending in a space and the star word.
        assertEquals(8, (int) onRender(() -> findAll(TextButton.class,
                b -> b.getText().toString().endsWith(" " + App.getString("STAR"))).size()));
        assertNotNull(onRender(() -> label("Người chơi Demo")));
        assertNotNull(zone.chatbox);
        clickOn(() -> button(App.getString("QUICK_PLAY")));
        // Quick play gives a table that fills with bots until its served count reaches 3.
        waitFor(() -> UI.currentPlace instanceof GameTable && ((GameTable) UI.currentPlace).getServedCount() == 3);
        GameTable table = (GameTable) UI.currentPlace;
        // The path reads lobby, zone 1, room 0, then table 1; the client holds seat 0 and owns the
        // table.
        assertEquals("Lobby.1.0.1", table.getPathAsString(1));
        assertEquals(0, table.getCPlayerSlotId());
        assertTrue(table.currentPlayerIsTableOwner());
    }

    @Test
    void aZonesChatReachesThoseInTheZoneNowAfterAMoveFromAnother() throws Exception {
        Zone zone = RunningClient.enterZone("1");
        // Bracketed markup tags are stripped from each line, so a coloured name compares as plain
        // text.
        Callable<List<String>> lines = () -> findAll(Label.class, l -> l.isDescendantOf(zone.chatbox.contentTable)).stream()
                .map(l -> l.getText().toString().replaceAll("\\[[^]]*]", "")).toList();
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // The second account subscribes and speaks in the poker zone, then in zone 1, leaving
            // each after; only the line said in zone 1 is for the client, which is in zone 1.
            for (String place : new String[] {"poker", "1"}) {
                minh.request("ENTER_CHILD_PLACE", m -> place(m, place));
                minh.request("CHAT.SUBS", m -> m.writeByte(ChatBox.CHANNEL_ROOM));
                minh.send("CHAT.SEND", m -> {
                    m.writeString("Chào khu " + place);
                    m.writeByte(ChatBox.CHANNEL_ROOM);
                });
                minh.request("ENTER_PARENT_PLACE", m -> {
                    m.writeString("");
                    m.writeByte((byte) 0);
                });
            }
            waitFor(() -> lines.call().contains("Minh Anh: Chào khu 1"));
            // Checked only after the zone 1 line has arrived, since the poker line was sent first.
            assertFalse(onRender(lines).contains("Minh Anh: Chào khu poker"));
        }
    }

    @Test
    void aStakeTheBalanceCannotCoverAsksToBuyStars() throws Exception {
        RunningClient.enterZone("1");
        // The 500,000 stake is beyond the balance; the alert names 2,500,000, which is five times
        // the stake.
        clickOn(() -> button(StringUtil.formatShortMoney(500_000) + " " + App.getString("STAR")));
        waitFor(() -> alertShows(App.getString("OUT_OF_STAR_ALERT").replace("$amount$", StringUtil.formatMoney(2_500_000)))
                && button(App.getString("RECHARGE")) != null);
        // The client stays in the zone instead of entering a table.
        assertTrue(onRender(() -> UI.currentPlace instanceof Zone));
    }

    @Test
    void aTienLenHandPlaysToItsResultAndPaysIt() throws Exception {
        RunningClient.enterZone("1");
        GameTable table = sitAt(100);
        long before = onRender(() -> App.getCPlayer().getStarBalance());
        // Passes when it may, else leads its lowest card.
        playHand(table, "PASS_TURN", 0, "FIRE_CARD", 1);
        PCTableSlot own = table.getSlot(table.getCPlayerSlotId());
        waitFor(() -> grade(own) > 0);
        long after = onRender(() -> App.getCPlayer().getStarBalance());
        // The winner takes a stake from each of the two bots, a loser pays one (two when frozen).
        assertTrue(onRender(() -> grade(own)) == 1 ? after >= before + 200
                : after == before - 100 || after == before - 200);
        // The seat's shown balance must match the account's own balance after the payout.
        assertEquals(after, (long) onRender(() -> own.getPlayer().getStarBalance()));
    }

    @Test
    void aPlayThatDoesNotBeatTheTableIsRefused() throws Exception {
        RunningClient.enterZone("1");
        GameTable table = sitAt(100);
        clickOn(() -> button(App.getString("READY")));
        // Waits for the dealt cards to stop moving, so the taps land on settled cards.
        waitFor(() -> stateButton(table, "FIRE_CARD") != null
                && hand(table).getCards().stream().noneMatch(Actor::hasActions));
        // Two cards of different ranks make no play.
        List<PCCard> cards = onRender(() -> hand(table).getCards());
        clickOn(() -> cards.get(0));
        clickOn(() -> cards.get(cards.size() - 1));
        clickOn(() -> stateButton(table, "FIRE_CARD"));
        waitFor(() -> alertShows("Bài đánh ra không chặn được bài trên bàn"));
        // A refused play leaves all 13 dealt cards in the hand.
        assertEquals(13, (int) onRender(() -> hand(table).getCards().size()));
    }

    @Test
    void aPhomHandPlaysToItsResult() throws Exception {
        RunningClient.enterZone("0");
        GameTable table = sitAt(100);
        long before = onRender(() -> App.getCPlayer().getStarBalance());
        // Takes from the pile, discards its first card, lays what bands it has and sends nothing.
        playHand(table, "TAKE", 0, "REMOVE", 1, "DROP_AVAILABLE_BAND", 0, "IGNORE", 0);
        PCTableSlot own = table.getSlot(table.getCPlayerSlotId());
        waitFor(() -> grade(own) > 0);
        int place = onRender(() -> grade(own));
        // The balance rises exactly when the seat shows first place.
        assertEquals(place == 1, onRender(() -> App.getCPlayer().getStarBalance()) > before);
        // The points shown are those of the cards left in hand, A = 1 to K = 13.
        int points = onRender(() -> hand(table).getCards().stream().mapToInt(card -> card.getId() / 4 + 1).sum());
        assertEquals(String.valueOf(points), onRender(() -> own.getPointLabel().getText().toString()));
    }

    @Test
    void theSoloZoneSeatsTwo() throws Exception {
        RunningClient.enterZone("1_solo");
        GameTable table = sitAt(100);
        // The solo table has two seats, and both fill.
        assertEquals(2, table.getSlots().size());
        waitFor(() -> table.getServedCount() == 2);
    }

    @Test
    void exitGoesToViewModeAndSittingDownComesBackThenExitLeaves() throws Exception {
        RunningClient.enterZone("1");
        GameTable table = sitAt(100);
        clickOn(() -> header("ic_exit"));
        // The first exit from a seat stands the client up to watch in view mode instead of leaving
        // the table.
        waitFor(() -> table.getCPlayerSlotId() < 0 && App.getCPlayer().getCurrentMode() == App.MODE_VIEW);
        PCTableSlot seat = table.getSlot((byte) 0);
        // The sit button is a direct child of the now-empty seat 0.
        clickOn(() -> find(VisImageButton.class, b -> b.getParent() == seat));
        waitFor(() -> table.getCPlayerSlotId() >= 0 && App.getCPlayer().getCurrentMode() == App.MODE_PLAY);
        clickOn(() -> header("ic_exit"));
        waitFor(() -> table.getCPlayerSlotId() < 0);
        // A second exit, made while only watching, returns to the zone.
        clickOn(() -> header("ic_exit"));
        waitFor(() -> UI.currentPlace instanceof Zone && UI.currentPlace.getUI() != null && !busy());
    }

    @Test
    void theGuideShowsTheRulesOfTheGame() throws Exception {
        RunningClient.enterZone("0");
        sitAt(100);
        clickOn(() -> header("ic_help"));
        // The guide text begins with the game's name on a line of its own.
        waitFor(() -> find(Label.class, l -> l.getText().toString().startsWith("Phỏm\n")) != null);
    }

    @Test
    void theMenuShowsTheTableConfigTheViewersAndTheSideBets() throws Exception {
        RunningClient.enterZone("1");
        sitAt(500);
        // Bets are taken while the table counts down to the hand.
        waitFor(() -> button(App.getString("READY")) != null);
        String[] items = {"TABLE_CONFIG", "PLAYER_LIST", "SIDE_BET.TITLE"};
        for (String item : items) {
            clickOn(() -> header("ic_setting"));
            clickOn(() -> label(App.getString(item)));
            // Each menu item opens a dialog titled with the same localised text, compared ignoring
            // case.
            waitFor(() -> find(VisDialog.class, d -> d.getTitleLabel().getText().toString().equalsIgnoreCase(App.getString(item))) != null);
            if (item.equals("TABLE_CONFIG")) {
                // The table config shows the 500 stake followed by the money unit.
                assertNotNull(onRender(() -> find(VisTextField.class, f -> f.getText().equals("500 " + App.getString("MONEY_UNIT.1")))));
            } else if (item.equals("SIDE_BET.TITLE")) {
                // A bet on one of the bots, before the hand starts.
                clickOn(() -> button(App.getString("SIDE_BET.BET")));
                clickOn(() -> find(TextButton.class, b -> b.getText().toString().equals("5,000") && b.isTouchable()));
                clickOn(() -> button(App.getString("OK")));
                waitFor(() -> find(Label.class, l -> l.getName() != null && l.getName().startsWith("total")
                        && l.getText().toString().equals("5,000")) != null);
                // The side bet comes out of the chip balance, 10,000,000 − 5,000 = 9,995,000,
                // while the star balance is untouched.
                waitFor(() -> App.getCPlayer().getChipBalance() == 10_000_000 - 5_000);
            }
            onRender(() -> {
                // Every open dialog is removed, so the next menu item starts with none open.
                findAll(VisDialog.class, d -> true).forEach(VisDialog::remove);
                return null;
            });
        }
    }

    @Test
    void theTableChatSendsAQuickPhraseAndShowsTheOthersLinesAtTheirSeats() throws Exception {
        RunningClient.enterZone("1");
        GameTable table = sitAt(100);
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            seat(minh, "1");
            // Player id 2 is the second account; the client is id 1, the id the kick and invite
            // requests name.
            waitFor(() -> table.getSlotByPlayerId(2) != null);
            clickOn(() -> find(VisImageButton.class, b -> b.findActor("chatUnreadCount") != null));
            // The chat box counts as open once it rests at y 0.
            waitFor(() -> find(TableChatBox.class, c -> c.getY() == 0) != null);
            clickOn(() -> find(Image.class, i -> i.getDrawable() == App.getDrawable("icon_quote")));
            clickOn(() -> button(App.getString("QUOTE.1")));
            // Sending a quick phrase closes the chat box.
            waitFor(() -> find(TableChatBox.class, c -> true) == null);
            // The phrase reaches the second account as a CHAT.MSG push; a byte and a string come
            // before the text.
            InboundMessage phrase = minh.next("CHAT.MSG");
            phrase.readByte();
            phrase.readString();
            assertEquals(App.getString("QUOTE.1"), phrase.readString());

            // The other player's line shows at its seat, and its emoticon too.
            PCTableSlot seat = onRender(() -> table.getSlotByPlayerId(2));
            minh.send("CHAT.SEND", m -> {
                m.writeString("Bài đẹp quá!");
                // Sent on the table's chat channel, so the line shows at the sender's seat.
                m.writeByte(table.getChatChannel());
            });
            waitFor(() -> find(Label.class, l -> l.isDescendantOf(seat) && l.getText().toString().equals("Bài đẹp quá!")) != null);
            minh.send("CHAT.SEND", m -> {
                // A message written as emoticon#005 shows at the seat as the drawable emoticon005
                // rather than as text.
                m.writeString("emoticon#005");
                m.writeByte(table.getChatChannel());
            });
            waitFor(() -> find(Image.class, i -> i.isDescendantOf(seat) && i.getDrawable() == App.getDrawable("emoticon005")) != null);
        }
    }

    @Test
    void theOwnerKicksAPlayerOutOfTheTable() throws Exception {
        RunningClient.enterZone("1");
        GameTable table = sitAt(100);
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            seat(minh, "1");
            waitFor(() -> table.getSlotByPlayerId(2) != null);
            // The KICK button the table adds to a player's profile, opened from the table's player list.
            clickOn(() -> header("ic_setting"));
            clickOn(() -> label(App.getString("PLAYER_LIST")));
            clickOn(() -> label("Minh Anh"));
            // Waiting until nothing shows busy lets the profile finish loading, and with it the
            // table's KICK button.
            waitFor(() -> find(PlayerProfileDialog.class, d -> true) != null && !busy());
            clickOn(() -> button(App.getString("KICK")));
            clickOn(() -> button(App.getString("YES")));
            // The kicked account receives a KICK_PLAYER push that carries the owner's message.
            assertEquals("Chủ bàn đã mời bạn ra khỏi bàn", kickMessage(minh.next("KICK_PLAYER")));
            waitFor(() -> table.getSlotByPlayerId(2) == null);
        }
    }

    @Test
    void aKickedPlayerLeavesTheTableWithTheOwnersMessage() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            // The second account is seated first and owns the table; the client then joins as a
            // later player.
            seat(minh, "1");
            RunningClient.enterZone("1");
            GameTable table = sitAt(100);
            assertFalse(table.currentPlayerIsTableOwner());
            // Id 1 is the client, which then lands back in the zone with the owner's message.
            minh.request("KICK_PLAYER", m -> m.writeLong(1));
            waitFor(() -> UI.currentPlace instanceof Zone && alertShows("Chủ bàn đã mời bạn ra khỏi bàn"));
        }
    }

    @Test
    void theEmptySeatInvitesAPlayerOfTheZone() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            minh.request("ENTER_CHILD_PLACE", m -> place(m, "1"));
            RunningClient.enterZone("1");
            GameTable table = sitAt(100);
            // Seat 3 is expected to be empty; tapping it opens a list where the add icon invites
            // the second account, who is in the zone.
            PCTableSlot empty = table.getSlot((byte) 3);
            clickOn(() -> find(VisImageButton.class, b -> b.getParent() == empty));
            clickOn(() -> find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable("ic_add")));
            waitFor(() -> alertShows(App.getString("INVITATION_SENT")));
            InboundMessage invite = minh.next("INVITE");
            assertEquals("Người chơi Demo", invite.readString());
            // The INVITE push carries the inviter's name, then the room as a byte and the table as
            // a short, which together rebuild the table's path.
            assertEquals(table.getPathAsString(1), "Lobby.1." + invite.readByte() + "." + invite.readShort());
        }
    }

    @Test
    void anInvitationShowsTheTableWhereAHandIsPlayedToWatch() throws Exception {
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            String path = seat(minh, "1");
            // The second account waits for its turn, readies and waits for the match to start, so
            // the table is mid-hand when the invitation arrives.
            minh.next("SET_TURN");
            minh.request("SET_READY", m -> { });
            minh.next("START_MATCH");
            RunningClient.enterZone("1");
            minh.request("INVITE_REQ", m -> m.writeLong(1));
            waitFor(() -> find(Label.class, l -> l.getText().toString()
                    .equalsIgnoreCase("Minh Anh " + App.getString("INVITE_YOU"))) != null);
            clickOn(() -> button(App.getString("ENTER_VIEW")));
            waitFor(() -> UI.currentPlace instanceof GameTable && ((GameTable) UI.currentPlace).isLoaded());
            GameTable table = (GameTable) UI.currentPlace;
            assertEquals(path, table.getPathAsString(1));
            // Entering to view leaves the client without a seat, shown as id -1, while the hand
            // keeps playing.
            assertEquals(-1, table.getCPlayerSlotId());
            assertTrue(table.isPlaying());
            // The hands in play show face down, minh's among them.
            PCCardLine minhsHand = table.getSlotByPlayerId(2).getCardSlot().getCardLine((byte) 0);
            // Card id -1 is a face-down card, as in another player's hand while it is watched.
            assertTrue(onRender(() -> !minhsHand.getCards().isEmpty()
                    && minhsHand.getCards().stream().allMatch(card -> card.getId() == -1)));
        }
    }

    @Test
    void createTableSeatsThePlayerAsTheOwnerAtTheChosenStake() throws Exception {
        RunningClient.enterZone("0");
        clickOn(() -> button(App.getString("CREATE_TABLE").toUpperCase()));
        waitFor(() -> find(SelectBox.class, b -> "betAmt".equals(b.getName())) != null);
        onRender(() -> {
            // Stake index 2 is chosen, and the player's table bet id must then read 2.
            find(SelectBox.class, b -> "betAmt".equals(b.getName())).setSelectedIndex(2);
            return null;
        });
        clickOn(() -> find(TextButton.class, b -> b.getText().toString().equals(App.getString("CREATE_TABLE"))
                && b.getParent() != null && b.getParent().getParent() instanceof VisDialog));
        waitFor(() -> UI.currentPlace instanceof GameTable && ((GameTable) UI.currentPlace).isLoaded());
        GameTable table = (GameTable) UI.currentPlace;
        assertTrue(table.currentPlayerIsTableOwner());
        assertEquals(2, App.getCPlayer().getTableBetAmtId());
    }

    @Test
    void changeRoomKeepsTheZoneOnShowAndItsStakesPlayInTheChosenRoom() throws Exception {
        Zone zone = RunningClient.enterZone("1");
        clickOn(() -> button(App.getString("CHANGE_ROOM.TITLE")));
        clickOn(() -> label("Phòng 2"));
        // The room becomes the current place while the zone stays the one on show.
        waitFor(() -> UI.currentPlace instanceof Room && UI.currentPlace.getId().equals("1") && !busy());
        assertTrue(onRender(() -> UI.currentVisiblePlace == zone && zone.getUI().getStage() != null));
        // The room's chat shows in the zone's chat box.
        try (OtherPlayer minh = new OtherPlayer(server, "minh", "123456")) {
            minh.request("ENTER_CHILD_PLACE", m -> place(m, "1"));
            // ENTER_SIBLING_PLACE with id 1 moves the second account into the same room as the
            // client.
            minh.request("ENTER_SIBLING_PLACE", m -> place(m, "1"));
            minh.send("CHAT.SEND", m -> {
                m.writeString("Chào phòng 2");
                m.writeByte(ChatBox.CHANNEL_ROOM);
            });
            waitFor(() -> find(Label.class, l -> l.isDescendantOf(zone.chatbox.contentTable)
                    && l.getText().toString().endsWith("Chào phòng 2")) != null);
        }
        GameTable table = sitAt(100);
        // Stakes now seat the client at tables of room 1.
        assertTrue(table.getPathAsString(1).startsWith("Lobby.1.1."));
        clickOn(() -> header("ic_exit"));
        waitFor(() -> table.getCPlayerSlotId() < 0);
        clickOn(() -> header("ic_exit"));
        waitFor(() -> UI.currentPlace instanceof Zone && UI.currentPlace.getUI() != null && !busy());
        // The zone's exit, in a room, leaves the zone.
        clickOn(() -> button(App.getString("CHANGE_ROOM.TITLE")));
        clickOn(() -> label("Phòng 2"));
        waitFor(() -> UI.currentPlace instanceof Room && !busy());
        clickOn(() -> find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable("ic_exit") && b.isDescendantOf(zone.getUI())));
        waitFor(() -> UI.currentPlace instanceof Lobby && UI.currentVisiblePlace == UI.currentPlace && !busy());
    }
}
