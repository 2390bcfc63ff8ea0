package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Account;
import com.tellelor.server.GameServer.Refused;
import com.tellelor.server.TableRules.Command;
import com.tellelor.server.TableRules.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static com.tellelor.server.GameServer.ok;

/**
 * A stand-in for the game server's card tables, not the real one: the card zones, their rooms and
 * stakes, and tables where a player sits with bots of the server's own. It serves the moves
 * between places (ENTER_CHILD_PLACE, ENTER_PATH_PLACE, ENTER_SIBLING_PLACE, ENTER_PARENT_PLACE,
 * keeping the session's path), LIST_ZONE_ROOM, LIST_BET_AMT, QUICK_PLAY, CREATE_RULE,
 * GET_TABLE_DATA, LIST_TABLE_PLAYER, SET_CLIENT_MODE, GET_TABLE_DATA_EX, SET_READY, the games'
 * commands, KICK_PLAYER, GET_HELP_CONTENT, LIST_ZONE_PLAYER, INVITE_REQ and SIDE_BET.GET_DATA /
 * SIDE_BET.BET. A table counts down, deals, gives each seat its turn (a bot plays after a short
 * delay, a player whose time runs out is played for), ends the hand and pays the stakes in stars
 * through the accounts. Each game's rules are a TableRules class of their own. At a zone with a
 * buy-in (poker) a player plays from the stack it brought with BUY_IN.
 * <p>
 * Settings (system properties, read when the server starts): table.countdown (seconds before a
 * hand, 10), table.turn (seconds of a turn, 20), table.bot (milliseconds a bot takes, 1200).
 */
class TableArea {
    static final byte WAIT_START = 2, WAIT = 3, VIEW = 1, STARS = 1;
    static final int[] STAKES = {100, 500, 1000, 5000, 10000, 50000, 100000, 500000};
    /** A player needs this many stakes (in hundredths) in stars to sit at a table. */
    static final int ENTRANCE_RATE = 500;
    static final String[] ROOMS = {"Phòng 1", "Phòng 2"};
    static final String[] BOT_NAMES = {"Bot Hùng", "Bot Lan Anh", "Bot Tuấn", "Bot Mai", "Bot Dũng", "Bot Thảo"};
    static final long BOT_STARS = 50_000_000;
    /** Side bets on a seat's win pay this rate, in hundredths, back to the bettor. */
    static final int SIDE_BET_RATE = 190;

    /**
     * A zone of card tables: the seats at its tables, its game and that game's states, and the
     * least and most a player brings to a table, in stakes (0: no buy-in, it plays from its balance).
     */
    record Zone(String id, int seats, String gameName, String help, State[] states,
                BiFunction<TableArea, Table, TableRules> rules, int minBuyIn, int maxBuyIn) {
        Zone(String id, int seats, String gameName, String help, State[] states,
             BiFunction<TableArea, Table, TableRules> rules) {
            this(id, seats, gameName, help, states, rules, 0, 0);
        }

        /** The stars a player needs to sit down, in hundredths of the stake. */
        int entranceRate() {
            return minBuyIn > 0 ? minBuyIn * 100 : ENTRANCE_RATE;
        }

        State state(byte id) {
            for (State state : states) {
                if (state.id() == id) {
                    return state;
                }
            }
            return null;
        }
    }

    /** Whoever sits in a seat: an account's player, or a bot (account null). */
    static final class Player {
        final long id;
        final String name;
        final Account account;
        /** The player's connection at the table; null for a bot or a player who left, whose turns are played for them. */
        Member member;
        /** A bot's stars, or the stack a player brought to the table (bought). */
        long stars = BOT_STARS;
        boolean bought;
        /** What a player brings again when its stack runs short (0: it stands up). */
        long autoBuyIn;
        final short avatarId;

        Player(long id, String name, Account account, Member member, short avatarId) {
            this.id = id;
            this.name = name;
            this.account = account;
            this.member = member;
            this.avatarId = avatarId;
        }
    }

    static final class Seat {
        final byte id;
        Player player;
        boolean inHand, ready, leaving;

        Seat(byte id) {
            this.id = id;
        }
    }

    /** A connection at a table, seated or watching; pushes wait in pending until its client has loaded the table. */
    static final class Member {
        final Session session;
        final Table table;
        Seat seat;
        List<OutboundMessage> pending = new ArrayList<>();

        Member(Session session, Table table) {
            this.session = session;
            this.table = table;
        }
    }

    final class Table {
        final int id;
        final Zone zone;
        final byte room, stake;
        final Seat[] seats;
        final List<Member> members = new ArrayList<>();
        /** Card lines by key(slot, line); they keep the last hand's cards until the next deal. */
        final Map<Integer, List<Byte>> lines = new LinkedHashMap<>();
        /** Side bets of this hand: {bettor id, seat player id, amount}. */
        final List<long[]> sideBets = new ArrayList<>();
        byte owner = -1;
        TableRules game;
        Seat turn;
        byte state = WAIT_START;
        boolean revealed;
        /** Bumped to cancel what is scheduled. */
        int timer;
        long turnEnds, startsAt;

        Table(Zone zone, byte room, byte stake) {
            this.id = ++lastTableId;
            this.zone = zone;
            this.room = room;
            this.stake = stake;
            seats = new Seat[zone.seats()];
            for (byte i = 0; i < seats.length; i++) {
                seats[i] = new Seat(i);
            }
        }

        String path() {
            return "Lobby." + zone.id() + "." + room + "." + id;
        }

        int stakeAmount() {
            return STAKES[stake];
        }
    }

    final GameServer server;
    final Map<String, Zone> zones = new LinkedHashMap<>();
    final List<Table> tables = new ArrayList<>();
    private final Map<Session, Member> members = new HashMap<>();
    private final int countdown = Integer.getInteger("table.countdown", 10);
    private final int turnSeconds = Integer.getInteger("table.turn", 20);
    private final int botMillis = Integer.getInteger("table.bot", 1200);
    private int lastTableId, lastBotId, lastHandId;

    TableArea(GameServer server) {
        this.server = server;
        zone(new Zone("1", 4, "TienLen", TienLenRules.HELP, TienLenRules.STATES, TienLenRules::new));
        zone(new Zone("1_solo", 2, "TienLen", TienLenRules.HELP, TienLenRules.STATES, TienLenRules::new));
        zone(new Zone("0", 4, "Phom", PhomRules.HELP, PhomRules.STATES, PhomRules::new));
        zone(new Zone("0_solo", 2, "Phom", PhomRules.HELP, PhomRules.STATES, PhomRules::new));
        zone(new Zone("poker", 8, "Poker", PokerRules.HELP, PokerRules.STATES, PokerRules::new, 20, 100));
        zone(new Zone("maubinh", 4, "MauBinh", MauBinhRules.HELP, MauBinhRules.STATES, MauBinhRules::new));
        server.commands.put("ENTER_CHILD_PLACE", this::enterChild);
        server.commands.put("ENTER_PATH_PLACE", this::enterPath);
        server.commands.put("ENTER_SIBLING_PLACE", this::enterSibling);
        server.commands.put("ENTER_PARENT_PLACE", this::enterParent);
        server.commands.put("LIST_ZONE_ROOM", this::listZoneRoom);
        server.commands.put("LIST_BET_AMT", this::listBetAmt);
        server.commands.put("QUICK_PLAY", this::quickPlay);
        server.commands.put("CREATE_RULE", this::createRule);
        server.commands.put("GET_TABLE_DATA", this::tableData);
        server.commands.put("LIST_TABLE_PLAYER", this::listTablePlayer);
        server.commands.put("SET_CLIENT_MODE", this::setClientMode);
        server.commands.put("GET_TABLE_DATA_EX", this::tableDataEx);
        server.commands.put("SET_READY", this::setReady);
        server.commands.put("KICK_PLAYER", this::kick);
        server.commands.put("GET_HELP_CONTENT", this::helpContent);
        server.commands.put("LIST_ZONE_PLAYER", this::listZonePlayer);
        server.commands.put("INVITE_REQ", this::invite);
        server.commands.put("SIDE_BET.GET_DATA", this::sideBetData);
        server.commands.put("SIDE_BET.BET", this::sideBet);
        server.commands.put("BUY_IN", this::buyIn);
    }

    /** Adds a zone and serves the commands of its game's states. */
    void zone(Zone zone) {
        zones.put(zone.id(), zone);
        for (State state : zone.states()) {
            for (Command command : state.commands()) {
                server.commands.put(command.code(), this::play);
            }
        }
    }

    static int key(int slot, int line) {
        return (slot + 1) * 8 + line;
    }

    long stars(Player player) {
        return player.account != null && !player.bought ? player.account.starBalance : player.stars;
    }

    // ---- places --------------------------------------------------------------------------------

    /** The zone the session is in (path Lobby.zone...), or Refused. */
    private Zone zoneOf(Session session) throws Refused {
        String[] path = session.path.split("\\.");
        Zone zone = path.length > 1 ? zones.get(path[1]) : null;
        if (zone == null) {
            throw new Refused("Bạn chưa vào khu vực chơi bài");
        }
        return zone;
    }

    private Member member(Session session) throws Refused {
        Member member = members.get(session);
        if (member == null) {
            throw new Refused("Bạn không ở trong bàn");
        }
        return member;
    }

    private Table table(String path) {
        for (Table table : tables) {
            if (table.path().equals(path)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Moves the session to a place: Lobby, Lobby.zone, Lobby.zone.room or Lobby.zone.room.table; it
     * leaves the table it was at, and joins a table it enters as a viewer. Out: Byte currency.
     */
    private OutboundMessage moveTo(Session session, String path, String code) throws Exception {
        session.account();
        String[] parts = path.split("\\.");
        Zone zone = parts.length > 1 ? zones.get(parts[1]) : null;
        Table table = parts.length > 3 ? table(path) : null;
        if (!parts[0].equals("Lobby") || parts.length > 1 && zone == null || parts.length > 3 && table == null
                || parts.length > 2 && !(parts[2].matches("[0-9]") && Integer.parseInt(parts[2]) < ROOMS.length)
                || parts.length > 4) {
            throw new Refused("Nơi này không tồn tại");
        }
        Member member = members.get(session);
        if (member != null && member.table != table) {
            leave(member);
        }
        if (table != null && members.get(session) == null) {
            join(session, table);
        }
        session.path = path;
        OutboundMessage out = ok(code);
        out.writeByte(STARS);
        return out;
    }

    /** In: Ascii id, String param, Byte mode. Out: Byte currency. Enters a zone from the lobby, or a room from a zone. */
    private OutboundMessage enterChild(Session session, InboundMessage in) throws Exception {
        return moveTo(session, session.path + "." + in.readAscii(), "ENTER_CHILD_PLACE");
    }

    /** In: Ascii path ("Lobby.zone.room.table"), String password, Byte mode. Out: Byte currency. */
    private OutboundMessage enterPath(Session session, InboundMessage in) throws Exception {
        return moveTo(session, in.readAscii(), "ENTER_PATH_PLACE");
    }

    /** In: Ascii room id, String param, Byte mode. Out: Byte currency. Enters another room of the zone. */
    private OutboundMessage enterSibling(Session session, InboundMessage in) throws Exception {
        return moveTo(session, "Lobby." + zoneOf(session).id() + "." + in.readAscii(), "ENTER_SIBLING_PLACE");
    }

    /** In: String "", Byte mode. Out: Byte currency. Leaves the place for its parent. */
    private OutboundMessage enterParent(Session session, InboundMessage in) throws Exception {
        int dot = session.path.lastIndexOf('.');
        return moveTo(session, dot < 0 ? "Lobby" : session.path.substring(0, dot), "ENTER_PARENT_PLACE");
    }

    /**
     * Out: Byte n, n x {Byte roomId, String name, Short clients, Short tables, Short maxTables}, n x
     * Byte currency, Short entranceRate in hundredths.
     */
    private OutboundMessage listZoneRoom(Session session, InboundMessage in) throws Exception {
        Zone zone = zoneOf(session);
        OutboundMessage out = ok("LIST_ZONE_ROOM");
        out.writeByte((byte) ROOMS.length);
        for (byte room = 0; room < ROOMS.length; room++) {
            String prefix = "Lobby." + zone.id() + "." + room;
            short clients = 0, count = 0;
            for (Session other : server.sessions) {
                clients += (other.path + ".").startsWith(prefix + ".") ? 1 : 0;
            }
            for (Table table : tables) {
                count += table.zone == zone && table.room == room ? 1 : 0;
            }
            out.writeByte(room);
            out.writeString(ROOMS[room]);
            out.writeShort(clients);
            out.writeShort(count);
            out.writeShort((short) 50);
        }
        for (String ignored : ROOMS) {
            out.writeByte(STARS);
        }
        out.writeShort((short) zone.entranceRate());
        return out;
    }

    /** Out: Byte n, n x Int stake, Byte buyInRequired, Byte minBet, Byte maxBet (the buy-in's bounds, in stakes). */
    private OutboundMessage listBetAmt(Session session, InboundMessage in) throws Exception {
        Zone zone = zoneOf(session);
        OutboundMessage out = ok("LIST_BET_AMT");
        out.writeByte((byte) STAKES.length);
        for (int stake : STAKES) {
            out.writeInt(stake);
        }
        out.writeByte((byte) (zone.minBuyIn() > 0 ? 1 : 0));
        out.writeByte((byte) zone.minBuyIn());
        out.writeByte((byte) zone.maxBuyIn());
        return out;
    }

    /** Refuses with status 17, which offers the market, when the balance is below the stake's entrance. */
    private void checkStars(Account account, Zone zone, int stake) throws Refused {
        long needed = (long) STAKES[stake] * zone.entranceRate() / 100;
        if (account.starBalance < needed) {
            throw new Refused("Bạn cần ít nhất " + needed + " Sao để vào bàn này", (byte) 17);
        }
    }

    /**
     * In: Ascii roomId, Byte stake index (-1 any). Out: Ascii path, String caption, Byte n, n x
     * {Ascii key, String value}, Byte tableType, Byte stake index. Finds a table of that stake in the
     * room with a free seat, or sets one up with bots.
     */
    private OutboundMessage quickPlay(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        Zone zone = zoneOf(session);
        byte room = Byte.parseByte(in.readAscii());
        byte stake = (byte) Math.max(in.readByte(), 0);
        if (room < 0 || room >= ROOMS.length || stake >= STAKES.length) {
            throw new Refused("Mức cược không có");
        }
        checkStars(account, zone, stake);
        Table found = null;
        for (Table table : tables) {
            if (found == null && table.zone == zone && table.room == room && table.stake == stake && free(table) != null) {
                found = table;
            }
        }
        if (found == null) {
            found = newTable(zone, room, stake);
        }
        OutboundMessage out = ok("QUICK_PLAY");
        out.writeAscii(found.path());
        writeTableInfo(out, found);
        return out;
    }

    /** String caption, the table's attributes (Byte n, n x {Ascii, String}), Byte tableType, Byte stake. */
    private void writeTableInfo(OutboundMessage out, Table table) {
        out.writeString("Bàn " + table.id);
        out.writeByte((byte) 1);
        out.writeAscii("formattedName");
        out.writeString("Bàn " + table.id);
        out.writeByte((byte) 0);
        out.writeByte(table.stake);
    }

    /**
     * A table with bots in all seats but the first and, at more than two seats, the last; at eight
     * seats in every other one.
     */
    private Table newTable(Zone zone, byte room, byte stake) {
        Table table = new Table(zone, room, stake);
        tables.add(table);
        int step = Math.max(1, table.seats.length / 4);
        for (int i = step; i < table.seats.length - (table.seats.length > 2 ? 1 : 0); i += step) {
            table.seats[i].player = bot();
        }
        return table;
    }

    private Player bot() {
        int n = lastBotId++;
        return new Player(1_000_000 + n, BOT_NAMES[n % BOT_NAMES.length], null, null, (short) (n % 20 + 1));
    }

    private Seat free(Table table) {
        for (Seat seat : table.seats) {
            if (seat.player == null) {
                return seat;
            }
        }
        return null;
    }

    /**
     * In: Byte stake index, Byte n, n x {Ascii key, String value}. Out: Ascii tableId. Sets up a table
     * in the session's room (the first when it is in no room) and seats the player as its owner.
     */
    private OutboundMessage createRule(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        Zone zone = zoneOf(session);
        byte stake = in.readByte();
        if (stake < 0 || stake >= STAKES.length) {
            throw new Refused("Mức cược không có");
        }
        checkStars(account, zone, stake);
        String[] path = session.path.split("\\.");
        Table table = newTable(zone, path.length > 2 ? Byte.parseByte(path[2]) : 0, stake);
        moveTo(session, table.path(), "CREATE_RULE");
        sit(table, members.get(session), table.seats[0]);
        OutboundMessage out = ok("CREATE_RULE");
        out.writeAscii(String.valueOf(table.id));
        return out;
    }

    /**
     * In: Ascii path. Out: String owner's name, Byte n, n x {Long id, String name, Ascii avatar,
     * Short avatarId, Long chip, Long star, Long score, Byte level}, Byte n, n x {Ascii key, String
     * value}, Byte tableType, Byte stake.
     */
    private OutboundMessage tableData(Session session, InboundMessage in) throws Exception {
        session.account();
        Table table = table(in.readAscii());
        if (table == null) {
            throw new Refused("Bàn không tồn tại");
        }
        OutboundMessage out = ok("GET_TABLE_DATA");
        out.writeString(table.owner < 0 ? "" : table.seats[table.owner].player.name);
        List<Player> players = new ArrayList<>();
        for (Seat seat : table.seats) {
            if (seat.player != null) {
                players.add(seat.player);
            }
        }
        out.writeByte((byte) players.size());
        for (Player player : players) {
            writeSeated(out, player);
        }
        out.writeByte((byte) 1);
        out.writeAscii("formattedName");
        out.writeString("Bàn " + table.id);
        out.writeByte((byte) 0);
        out.writeByte(table.stake);
        return out;
    }

    /** Long id, String name, Ascii avatar, Short avatarId, Long chip, Long star, Long score, Byte level. */
    private void writeSeated(OutboundMessage out, Player player) {
        out.writeLong(player.id);
        out.writeString(player.name);
        out.writeAscii(avatar(player));
        out.writeShort(player.avatarId);
        out.writeLong(chips(player));
        out.writeLong(stars(player));
        out.writeLong(0);
        out.writeByte((byte) 1);
    }

    private static String avatar(Player player) {
        return player.account == null ? "" : player.account.avatar;
    }

    private static long chips(Player player) {
        return player.account == null ? 0 : player.account.chipBalance;
    }

    // ---- joining, sitting, leaving --------------------------------------------------------------

    private void join(Session session, Table table) {
        Member member = new Member(session, table);
        OutboundMessage entered = new OutboundMessage("PLAYER_ENTERED");
        entered.writeByte((byte) table.seats.length);
        writeEntered(entered, session.account, false);
        toAll(table, entered);
        table.members.add(member);
        members.put(session, member);
    }

    /** Long id, String name, Long chip, Long score, Ascii avatar, Int avatarId, Int level, Byte mode, Long star. */
    private static void writeEntered(OutboundMessage out, Account account, boolean seated) {
        out.writeLong(account.id);
        out.writeString(account.fullName);
        out.writeLong(account.chipBalance);
        out.writeLong(0);
        out.writeAscii(account.avatar);
        out.writeInt(0);
        out.writeInt(1);
        out.writeByte((byte) (seated ? 1 : 0));
        out.writeLong(account.starBalance);
    }

    /** Takes the member away from its table; a seat in a hand is played for until the hand ends. */
    private void leave(Member member) {
        Table table = member.table;
        table.members.remove(member);
        members.remove(member.session);
        OutboundMessage exited = new OutboundMessage("PLAYER_EXITED");
        exited.writeByte((byte) table.seats.length);
        exited.writeLong(member.session.account.id);
        toAll(table, exited);
        Seat seat = member.seat;
        if (seat != null) {
            member.seat = null;
            seat.player.member = null;
            if (table.game == null || !seat.inHand) {
                standUp(table, seat);
            }
        }
        if (table.members.isEmpty()) {
            table.timer++;
            tables.remove(table);
        }
    }

    private void sit(Table table, Member member, Seat seat) {
        Account account = member.session.account;
        seat.player = new Player(account.id, account.fullName, account, member, (short) 0);
        seat.ready = seat.leaving = seat.inHand = false;
        member.seat = seat;
        if (table.owner < 0) {
            table.owner = seat.id;
        }
        toAll(table, slotChanged(table, seat));
    }

    private void standUp(Table table, Seat seat) {
        if (seat.player.member != null) {
            seat.player.member.seat = null;
        }
        if (seat.player.bought) {
            server.credit(seat.player.account, 1, seat.player.stars, table.zone.gameName() + ": mang Sao ra khỏi bàn");
            server.balanceChanged(seat.player.account);
        }
        seat.player = null;
        seat.inHand = false;
        toAll(table, slotChanged(table, seat));
        if (table.owner == seat.id) {
            table.owner = -1;
            for (Seat other : table.seats) {
                if (table.owner < 0 && other.player != null && other.player.account != null) {
                    table.owner = other.id;
                }
            }
            OutboundMessage owner = new OutboundMessage("OWNER_CHANGED");
            owner.writeByte(table.owner);
            toAll(table, owner);
        }
    }

    /**
     * SLOT_IN_TABLE_CHANGED: String name ("" an empty seat), Byte slot, Long star, Long chip, Byte
     * level, Short avatarId, Ascii avatar, Byte male, Byte owner, Long playerId, Long score.
     */
    private OutboundMessage slotChanged(Table table, Seat seat) {
        Player player = seat.player;
        OutboundMessage out = new OutboundMessage("SLOT_IN_TABLE_CHANGED");
        out.writeString(player == null ? "" : player.name);
        out.writeByte(seat.id);
        out.writeLong(player == null ? 0 : stars(player));
        out.writeLong(player == null ? 0 : chips(player));
        out.writeByte((byte) 1);
        out.writeShort(player == null ? 0 : player.avatarId);
        out.writeAscii(player == null ? "" : avatar(player));
        out.writeByte((byte) 1);
        out.writeByte((byte) (table.owner == seat.id && player != null ? 1 : 0));
        out.writeLong(player == null ? 0 : player.id);
        out.writeLong(0);
        return out;
    }

    /**
     * Out: Short n, n x {Long id, String name, Byte male, Long chip, Long star, Long score, Short
     * level, Ascii avatar, Short avatarId, Byte mode}: the players at the table, seated or watching.
     */
    private OutboundMessage listTablePlayer(Session session, InboundMessage in) throws Exception {
        Table table = member(session).table;
        OutboundMessage out = ok("LIST_TABLE_PLAYER");
        out.writeShort((short) table.members.size());
        for (Member member : table.members) {
            writePlayer(out, member.session.account);
            out.writeByte((byte) (member.seat != null ? 1 : 0));
        }
        return out;
    }

    /** Long id, String name, Byte male, Long chip, Long star, Long score, Short level, Ascii avatar, Short avatarId. */
    private static void writePlayer(OutboundMessage out, Account account) {
        out.writeLong(account.id);
        out.writeString(account.fullName);
        out.writeByte((byte) (account.male ? 1 : 0));
        out.writeLong(account.chipBalance);
        out.writeLong(account.starBalance);
        out.writeLong(0);
        out.writeShort((short) 1);
        out.writeAscii(account.avatar);
        out.writeShort((short) 0);
    }

    /**
     * In: Byte mode. Out: nothing. Mode 1 seats the player in a free seat (or keeps its seat after
     * all); mode 0 stands it up, at the end of the hand when it is playing one.
     */
    private OutboundMessage setClientMode(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        if (in.readByte() == 1) {
            if (member.seat != null) {
                member.seat.leaving = false;
            } else {
                Seat seat = free(table);
                if (seat == null) {
                    throw new Refused("Bàn đã đủ người");
                }
                checkStars(session.account, table.zone, table.stake);
                sit(table, member, seat);
                if (member.pending == null) {
                    countdown(table);
                }
            }
        } else if (member.seat != null) {
            if (table.game != null && member.seat.inHand) {
                member.seat.leaving = true;
            } else {
                standUp(table, member.seat);
            }
        }
        return ok("SET_CLIENT_MODE");
    }

    // ---- the table as a client loads it ---------------------------------------------------------

    /**
     * In: Ascii "". Out: Byte states, each {Byte id, Ascii code, Byte type, Byte commands, each {Byte
     * position, Ascii code, String label, Byte cards, Byte confirm}}, Byte beginState, Byte own slot
     * (-1 none), Byte playing, Byte n, n x {Byte slot, Long id, String name, Short avatarId, Ascii
     * avatar, Byte male, Long star, Long score, Long chip, Byte level, Byte owner}, Byte turn slot,
     * Short turn seconds left, Short 0, Byte state, Byte 0 points, the board, Byte 0, Byte 0, Byte n,
     * n x {Ascii key, String value}. Pushes reach the client from a moment after this reply.
     */
    private OutboundMessage tableDataEx(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        OutboundMessage out = ok("GET_TABLE_DATA_EX");
        out.writeByte((byte) (2 + table.zone.states().length));
        writeState(out, new State(WAIT_START, "waitStart"));
        writeState(out, new State(WAIT, "wait"));
        for (State state : table.zone.states()) {
            writeState(out, state);
        }
        out.writeByte(WAIT);
        Seat own = member.seat;
        out.writeByte(own == null ? -1 : own.id);
        out.writeByte((byte) (table.game != null ? 1 : 0));
        List<Seat> seated = new ArrayList<>();
        for (Seat seat : table.seats) {
            if (seat.player != null) {
                seated.add(seat);
            }
        }
        out.writeByte((byte) seated.size());
        for (Seat seat : seated) {
            Player player = seat.player;
            out.writeByte(seat.id);
            out.writeLong(player.id);
            out.writeString(player.name);
            out.writeShort(player.avatarId);
            out.writeAscii(avatar(player));
            out.writeByte((byte) 1);
            out.writeLong(stars(player));
            out.writeLong(0);
            out.writeLong(chips(player));
            out.writeByte((byte) 1);
            out.writeByte((byte) (table.owner == seat.id ? 1 : 0));
        }
        boolean turn = table.game != null;
        out.writeByte(turn && table.turn != null ? table.turn.id : -1);
        out.writeShort((short) (turn ? Math.max(1, (table.turnEnds - System.currentTimeMillis()) / 1000) : 0));
        out.writeShort((short) 0);
        out.writeByte(table.game == null ? WAIT_START
                : own == null ? VIEW : !own.inHand ? WAIT_START : own == table.turn || table.turn == null ? table.state : WAIT);
        out.writeByte((byte) 0);
        writeBoard(out, table, own, new ArrayList<>(table.lines.keySet()));
        out.write(new byte[] {0, 0, 1});
        out.writeAscii("formattedName");
        out.writeString("Bàn " + table.id);
        // Earlier pushes are in this picture; the next ones wait until the client listens.
        List<OutboundMessage> pending = new ArrayList<>();
        member.pending = pending;
        server.schedule(() -> {
            if (member.pending == pending) {
                member.pending = null;
                pending.forEach(message -> server.push(session.account, message));
                countdown(table);
            }
        }, 1000);
        return out;
    }

    private static void writeState(OutboundMessage out, State state) {
        out.writeByte(state.id());
        out.writeAscii(state.code());
        out.writeByte((byte) 0);
        out.writeByte((byte) state.commands().length);
        for (Command command : state.commands()) {
            out.writeByte((byte) command.position());
            out.writeAscii(command.code());
            out.writeString(command.label());
            out.writeByte((byte) (command.cards() ? 1 : 0));
            out.writeByte((byte) (command.confirm() ? 1 : 0));
        }
    }

    /**
     * The board block: Byte lines, n x {Byte slot (-1 the centre), Byte line, Byte n, n x Byte card}.
     * A line 0 shows face down (-1) but to its own seat: a hand, or the centre's pile; the hands show
     * to all once the hand has ended.
     */
    private static void writeBoard(OutboundMessage out, Table table, Seat viewer, List<Integer> keys) {
        out.writeByte((byte) keys.size());
        for (int key : keys) {
            byte slot = (byte) (key / 8 - 1), line = (byte) (key % 8);
            List<Byte> cards = table.lines.getOrDefault(key, List.of());
            boolean hidden = line == 0 && (viewer == null || viewer.id != slot) && (slot < 0 || !table.revealed);
            out.writeByte(slot);
            out.writeByte(line);
            out.writeByte((byte) cards.size());
            for (byte card : cards) {
                out.writeByte(hidden ? -1 : card);
            }
        }
    }

    // ---- pushes ---------------------------------------------------------------------------------

    /** Sends a push to the member, or keeps it until its client listens. */
    private void send(Member member, OutboundMessage message) {
        if (member.pending != null) {
            member.pending.add(message);
        } else {
            server.push(member.session.account, message);
        }
    }

    void toAll(Table table, OutboundMessage message) {
        for (Member member : table.members) {
            send(member, message);
        }
    }

    /** Pushes BOARD with these lines, as each member may see them. */
    void board(Table table, int... keys) {
        List<Integer> list = new ArrayList<>();
        for (int key : keys) {
            list.add(key);
        }
        for (Member member : table.members) {
            OutboundMessage out = new OutboundMessage("BOARD");
            writeBoard(out, table, member.seat, list);
            send(member, out);
        }
    }

    // ---- a hand ---------------------------------------------------------------------------------

    /**
     * Counts down to the next hand (SET_TURN -2) when at least two are seated and nothing runs;
     * with too few a bot sits down.
     */
    private void countdown(Table table) {
        if (!prune(table) || table.game != null || table.startsAt > System.currentTimeMillis()) {
            return;
        }
        int seated = 0;
        for (Seat seat : table.seats) {
            seated += seat.player != null ? 1 : 0;
        }
        Seat free = free(table);
        if (seated < 2 && free != null) {
            free.player = bot();
            toAll(table, slotChanged(table, free));
        }
        table.sideBets.clear();
        table.startsAt = System.currentTimeMillis() + countdown * 1000L;
        OutboundMessage out = new OutboundMessage("SET_TURN");
        out.writeByte((byte) -2);
        out.writeShort((short) countdown);
        toAll(table, out);
        int timer = ++table.timer;
        server.schedule(() -> {
            if (table.timer == timer) {
                start(table);
            }
        }, countdown * 1000L);
    }

    /** Members whose connection closed leave the table; false when the table went with them. */
    private boolean prune(Table table) {
        for (Member member : new ArrayList<>(table.members)) {
            if (!server.sessions.contains(member.session)) {
                leave(member);
            }
        }
        return tables.contains(table);
    }

    /** In: nothing. Out: nothing. Once every seated player is ready, the hand starts. */
    private OutboundMessage setReady(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        if (member.seat == null || table.game != null || table.startsAt == 0) {
            throw new Refused("");
        }
        member.seat.ready = true;
        boolean all = true;
        for (Seat seat : table.seats) {
            all &= seat.player == null || seat.player.member == null || seat.ready;
        }
        if (all) {
            start(table);
        }
        return ok("SET_READY");
    }

    /** Deals: START_MATCH {Byte n, n x {Byte slot, Int 0}, the whole board}, then the first turn. */
    private void start(Table table) {
        table.timer++;
        table.startsAt = 0;
        table.revealed = false;
        for (List<Byte> line : table.lines.values()) {
            line.clear();
        }
        List<Seat> playing = new ArrayList<>();
        for (Seat seat : table.seats) {
            // At a zone with a buy-in, a player plays once it has brought a stack.
            if (seat.player != null && (table.zone.minBuyIn() == 0 || seat.player.account == null || seat.player.bought)) {
                playing.add(seat);
            }
        }
        if (playing.size() < 2) {
            countdown(table);
            return;
        }
        for (Seat seat : table.seats) {
            seat.inHand = playing.contains(seat);
            seat.ready = false;
        }
        table.game = table.zone.rules().apply(this, table);
        Seat first = table.game.deal();
        List<Integer> keys = new ArrayList<>(table.lines.keySet());
        for (Member member : table.members) {
            OutboundMessage out = new OutboundMessage("START_MATCH");
            out.writeByte((byte) playing.size());
            for (Seat seat : playing) {
                out.writeByte(seat.id);
                out.writeInt(0);
            }
            writeBoard(out, table, member.seat, keys);
            send(member, out);
        }
        turn(table, first, table.game.firstState());
    }

    /** The next seat after this one that plays the hand. */
    Seat next(Table table, Seat seat) {
        Seat next = seat;
        do {
            next = table.seats[(next.id + 1) % table.seats.length];
        } while (!next.inHand);
        return next;
    }

    /**
     * Gives a seat the turn, or every seat in the hand at once when seat is null: SET_TURN {Byte
     * slot (-1 all), Short seconds, Short 0} to all, then its state.
     */
    void turn(Table table, Seat seat, byte state) {
        table.turnEnds = System.currentTimeMillis() + turnSeconds * 1000L;
        OutboundMessage out = new OutboundMessage("SET_TURN");
        out.writeByte(seat == null ? -1 : seat.id);
        out.writeShort((short) turnSeconds);
        out.writeShort((short) 0);
        toAll(table, out);
        enter(table, seat, state);
    }

    /**
     * The seat whose turn it is (every seat in the hand when null) goes into a state, the others in
     * the hand wait; a bot, or a player who left, plays after a moment, anyone else when the turn's
     * time runs out.
     */
    void enter(Table table, Seat seat, byte state) {
        if (!prune(table)) {
            return;
        }
        table.turn = seat;
        table.state = state;
        for (Seat other : table.seats) {
            if (other.inHand) {
                enter(other, seat == null || other == seat ? state : WAIT);
            }
        }
        int timer = ++table.timer;
        for (Seat acting : table.seats) {
            if (acting == seat || seat == null && acting.inHand) {
                server.schedule(() -> {
                    if (table.timer == timer && table.game != null) {
                        try {
                            table.game.auto(acting);
                        } catch (Refused e) {
                            e.printStackTrace();
                        }
                    }
                }, acting.player.member == null ? botMillis : Math.max(0, table.turnEnds - System.currentTimeMillis()));
            }
        }
    }

    /** Puts the client of a seat's player, if it has one, in a state: ENTER_STATE {Byte id}. */
    void enter(Seat seat, byte state) {
        if (seat.player.member != null) {
            OutboundMessage out = new OutboundMessage("ENTER_STATE");
            out.writeByte(state);
            send(seat.player.member, out);
        }
    }

    /**
     * In: the command's fields (the selected cards for card commands). Out: nothing; what it does
     * comes as pushes. Only the seat whose turn it is (any seat in the hand when all play at once),
     * in a state that offers the command.
     */
    private OutboundMessage play(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        String code = in.getCommandCode();
        if (table.game == null || member.seat == null || !member.seat.inHand
                || table.turn != null && table.turn != member.seat) {
            throw new Refused("Chưa đến lượt bạn");
        }
        State state = table.zone.state(table.state);
        if (state == null || !state.offers(code)) {
            throw new Refused("Lúc này không thể " + code);
        }
        table.game.play(member.seat, code, in);
        return ok(code);
    }

    /**
     * Ends the hand: the hands show, GAMEOVER {Byte n, n x {Byte slot, Byte grade, Long earned},
     * String "", Long 0}, the earnings are paid (BALANCE_CHANGED per seat to the table, and to each
     * player), the side bets settled, the players who left stand up, and the next countdown follows.
     */
    void gameOver(Table table, byte[] grade, long[] earned) {
        table.revealed = true;
        List<Integer> hands = new ArrayList<>();
        List<Seat> playing = new ArrayList<>();
        for (Seat seat : table.seats) {
            if (seat.inHand) {
                hands.add(key(seat.id, 0));
                playing.add(seat);
            }
        }
        board(table, hands.stream().mapToInt(Integer::intValue).toArray());
        int hand = ++lastHandId;
        OutboundMessage out = new OutboundMessage("GAMEOVER");
        out.writeByte((byte) playing.size());
        for (Seat seat : playing) {
            out.writeByte(seat.id);
            out.writeByte(grade[seat.id]);
            out.writeLong(earned[seat.id]);
            Player player = seat.player;
            if (player.account != null && !player.bought) {
                server.credit(player.account, 1, earned[seat.id], table.zone.gameName() + ": ván bài");
            } else {
                player.stars += earned[seat.id];
            }
            if (player.account != null) {
                server.profile.record(player.account, table.zone.id(), earned[seat.id], hand);
            }
        }
        out.writeString("");
        out.writeLong(0);
        toAll(table, out);
        for (long[] bet : table.sideBets) {
            Account bettor = server.account(bet[0]);
            for (Seat seat : playing) {
                if (seat.player.id == bet[1] && (grade[seat.id] == 1 || grade[seat.id] == 11) && bettor != null) {
                    server.credit(bettor, 0, bet[2] * SIDE_BET_RATE / 100, table.zone.gameName() + ": thắng cược bên lề");
                }
            }
        }
        for (Seat seat : playing) {
            Player player = seat.player;
            OutboundMessage balance = new OutboundMessage("BALANCE_CHANGED");
            balance.writeByte(seat.id);
            balance.writeLong(chips(player));
            balance.writeLong(stars(player));
            balance.writeLong(0);
            balance.writeLong(0);
            toAll(table, balance);
        }
        for (Member member : table.members) {
            server.balanceChanged(member.session.account);
        }
        table.game = null;
        table.turn = null;
        table.state = WAIT_START;
        table.timer++;
        for (Seat seat : playing) {
            seat.inHand = false;
            Player player = seat.player;
            if (player.bought && player.stars < table.stakeAmount() && player.autoBuyIn > 0
                    && player.account.starBalance >= player.autoBuyIn) {
                bring(table, seat, player.autoBuyIn);
            }
            if (seat.leaving || player.account != null && player.member == null
                    || player.account == null && player.stars < (long) table.stakeAmount() * table.zone.entranceRate() / 100
                    || player.bought && player.stars < table.stakeAmount()) {
                standUp(table, seat);
            }
        }
        int timer = table.timer;
        server.schedule(() -> {
            if (table.timer == timer) {
                countdown(table);
            }
        }, 3000);
    }

    // ---- the table's features -------------------------------------------------------------------

    /**
     * In: Long playerId. Out: nothing. The owner takes a player or a bot out of a seat that plays no
     * hand; a player gets KICK_PLAYER {Byte 0, String message} and leaves the table.
     */
    private OutboundMessage kick(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        long id = in.readLong();
        if (member.seat == null || member.seat.id != table.owner) {
            throw new Refused("Chỉ chủ bàn mới được mời người chơi ra");
        }
        for (Seat seat : table.seats) {
            if (seat.player != null && seat.player.id == id && seat != member.seat) {
                if (table.game != null && seat.inHand) {
                    throw new Refused("Không thể mời người đang chơi ra khỏi bàn");
                }
                Member kicked = seat.player.member;
                if (kicked != null) {
                    OutboundMessage out = new OutboundMessage("KICK_PLAYER");
                    out.writeByte((byte) 0);
                    out.writeString("Chủ bàn đã mời bạn ra khỏi bàn");
                    send(kicked, out);
                    leave(kicked);
                } else {
                    standUp(table, seat);
                }
                return ok("KICK_PLAYER");
            }
        }
        throw new Refused("Người chơi không ở trong bàn");
    }

    /** In: Ascii game name. Out: String the game's rules. */
    private OutboundMessage helpContent(Session session, InboundMessage in) throws Exception {
        String name = in.readAscii();
        for (Zone zone : zones.values()) {
            if (zone.gameName().equals(name)) {
                OutboundMessage out = ok("GET_HELP_CONTENT");
                out.writeString(zone.help());
                return out;
            }
        }
        throw new Refused("Chưa có hướng dẫn cho trò chơi này");
    }

    /**
     * Out: Short n, n x {Long id, String name, Byte male, Long chip, Long star, Long score, Short
     * level, Ascii avatar, Short avatarId}: the players in the zone who are not at this table.
     */
    private OutboundMessage listZonePlayer(Session session, InboundMessage in) throws Exception {
        Table table = member(session).table;
        List<Account> found = new ArrayList<>();
        for (Session other : server.sessions) {
            Member at = members.get(other);
            if (other.account != null && (other.path + ".").startsWith("Lobby." + table.zone.id() + ".")
                    && (at == null || at.table != table) && !found.contains(other.account)) {
                found.add(other.account);
            }
        }
        OutboundMessage out = ok("LIST_ZONE_PLAYER");
        out.writeShort((short) found.size());
        for (Account account : found) {
            writePlayer(out, account);
        }
        return out;
    }

    /**
     * In: Long playerId. Out: nothing. The player, when connected, gets INVITE {String inviter,
     * Byte roomId, Short tableId, String password ""}.
     */
    private OutboundMessage invite(Session session, InboundMessage in) throws Exception {
        Table table = member(session).table;
        Account to = server.account(in.readLong());
        boolean online = false;
        for (Session other : server.sessions) {
            online |= other.account == to && to != null;
        }
        if (!online) {
            throw new Refused("Người chơi này không trực tuyến");
        }
        OutboundMessage out = new OutboundMessage("INVITE");
        out.writeString(session.account.fullName);
        out.writeByte(table.room);
        out.writeShort((short) table.id);
        out.writeString("");
        server.push(to, out);
        return ok("INVITE_REQ");
    }

    /**
     * Out: Int rate in hundredths, Byte seconds left to bet (-1 closed), Byte n, n x {Long playerId,
     * String name, Ascii avatar, Short avatarId, Long chip, Long star, Long score, Byte level, Long
     * total bet, Long own bet, Long own committed bet}: the seated players but the asker. Bets are
     * taken while the table counts down to a hand.
     */
    private OutboundMessage sideBetData(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        long left = (table.startsAt - System.currentTimeMillis()) / 1000;
        OutboundMessage out = ok("SIDE_BET.GET_DATA");
        out.writeInt(SIDE_BET_RATE);
        out.writeByte((byte) (left > 0 ? Math.min(left, 127) : -1));
        List<Player> players = new ArrayList<>();
        for (Seat seat : table.seats) {
            if (seat.player != null && seat != member.seat) {
                players.add(seat.player);
            }
        }
        out.writeByte((byte) players.size());
        for (Player player : players) {
            long total = 0, own = 0;
            for (long[] bet : table.sideBets) {
                total += bet[1] == player.id ? bet[2] : 0;
                own += bet[1] == player.id && bet[0] == session.account.id ? bet[2] : 0;
            }
            writeSeated(out, player);
            out.writeLong(total);
            out.writeLong(own);
            out.writeLong(own);
        }
        return out;
    }

    /**
     * In: Long playerId, Long amount in chips. Out: nothing; the table gets SIDE_BET.CREATED {Long
     * bettor, Long playerId, Long amount}. A bet on the winner of the hand pays back the rate.
     */
    private OutboundMessage sideBet(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        Account account = session.account;
        long on = in.readLong();
        long amount = in.readLong();
        if (table.startsAt <= System.currentTimeMillis()) {
            throw new Refused("Đã hết thời gian đặt cược");
        }
        if (amount <= 0 || amount > account.chipBalance) {
            throw new Refused("Số tiền cược không hợp lệ");
        }
        server.credit(account, 0, -amount, table.zone.gameName() + ": cược bên lề");
        table.sideBets.add(new long[] {account.id, on, amount});
        server.balanceChanged(account);
        OutboundMessage out = new OutboundMessage("SIDE_BET.CREATED");
        out.writeLong(account.id);
        out.writeLong(on);
        out.writeLong(amount);
        toAll(table, out);
        return ok("SIDE_BET.BET");
    }

    /**
     * In: Long amount, Byte auto. Out: nothing. A seated player at a zone with a buy-in brings that
     * many stars to the table, between the zone's least and most times the stake: its stack, which
     * its seat shows, it plays from and gets back when it stands up. With auto it brings the same
     * again when the stack falls below a stake; without, it stands up then.
     */
    private OutboundMessage buyIn(Session session, InboundMessage in) throws Exception {
        Member member = member(session);
        Table table = member.table;
        long amount = in.readLong();
        boolean auto = in.readByte() == 1;
        if (member.seat == null || table.zone.minBuyIn() == 0 || member.seat.player.bought) {
            throw new Refused("Bạn không cần mang tiền vào bàn này");
        }
        long least = (long) table.zone.minBuyIn() * table.stakeAmount(), most = (long) table.zone.maxBuyIn() * table.stakeAmount();
        if (amount < least || amount > most || amount > session.account.starBalance) {
            throw new Refused("Số Sao mang vào bàn phải từ " + least + " đến " + most + " và không quá số dư");
        }
        member.seat.player.autoBuyIn = auto ? amount : 0;
        bring(table, member.seat, amount);
        return ok("BUY_IN");
    }

    /** Moves stars from the seat's player's balance to its stack; the table sees the seat's new stack. */
    private void bring(Table table, Seat seat, long amount) {
        Player player = seat.player;
        player.stars = (player.bought ? player.stars : 0) + amount;
        player.bought = true;
        server.credit(player.account, 1, -amount, table.zone.gameName() + ": mang Sao vào bàn");
        server.balanceChanged(player.account);
        toAll(table, slotChanged(table, seat));
    }
}
