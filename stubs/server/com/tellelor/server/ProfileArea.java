package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Account;
import com.tellelor.server.GameServer.Refused;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * A stand-in for the game server, not the real one: profiles and account settings, friends,
 * private messages, the account history, feedback and abuse reports. It serves PLAYER_PROFILE in
 * every mode, UPDATE_PROFILE, ACTIVATE_PHONE, CHANGE_PHONE, LOCK_STAR_BAL, UNLOCK_STAR_BAL,
 * LIST_ACCOUNT_HISTORY, CHANGE_PASSWORD, GET_NICK_CHANGE_COUNT, CHANGE_NICK_NAME, BUY_AVATAR (and
 * the uploaded avatars as pages), FRIEND.*, PM.*, FEEDBACK and REPORT_ABUSE, keeping all of it in
 * memory.
 */
class ProfileArea {
    static final long AVATAR_PRICE = 250;
    static final String AVATAR_PATH = "/com/tellelor/game/images/avatar/";
    /** The card games a record can be for, by id, with their names. */
    static final Map<String, String> GAME_NAMES = Map.of("1", "Tiến lên miền Nam", "0", "Phỏm",
            "1_solo", "Tiến lên Solo", "0_solo", "Phỏm Solo", "poker", "Poker", "maubinh", "Mậu binh");

    /** Points a won, drawn and lost match adds to the player's score in its game. */
    static final int WIN_POINTS = 100, DRAW_POINTS = 30, LOSS_POINTS = 10;

    /** One player's results in one game; the table area adds each match it ends. */
    static class GameRecord {
        byte currency = 1;
        int win, lost, draw;
        long score;
        /** The id of the latest hand the player ended in the game. */
        long lastHand;
    }

    /** An achievement the operator gave, with the latest hand in its game then (0: none). */
    record Achievement(String image, String name, String description, long hand, long time, String gameId) {
    }

    /** A private message. */
    record Message(Account from, Account to, String text, long time) {
    }

    /** A line of an account's history: what changed a balance, by how much, and what it left. */
    record Entry(long id, long time, String description, long amount, long balance) {
    }

    private final GameServer server;
    /** Per account, its records by game id. */
    final Map<Account, Map<String, GameRecord>> records = new HashMap<>();
    /** Per account, its achievements, oldest first. */
    private final Map<Account, List<Achievement>> achievements = new HashMap<>();
    private final Map<Account, Set<Account>> friends = new HashMap<>();
    /** Oldest first. */
    private final List<Message> messages = new ArrayList<>();
    /** The messages their receivers have not read yet. */
    private final Set<Message> unread = new LinkedHashSet<>();
    private final Map<Account, Long> lockedStars = new HashMap<>();
    private final Map<Account, Integer> nickChanges = new HashMap<>();
    /** Per account and currency (0 chip, 1 star), oldest first. */
    private final Map<String, List<Entry>> history = new HashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private long lastId;

    ProfileArea(GameServer server) {
        this.server = server;
        server.commands.put("PLAYER_PROFILE", this::playerProfile);
        server.commands.put("UPDATE_PROFILE", this::updateProfile);
        server.commands.put("ACTIVATE_PHONE", this::activatePhone);
        server.commands.put("CHANGE_PHONE", this::changePhone);
        server.commands.put("LOCK_STAR_BAL", this::lockStarBal);
        server.commands.put("UNLOCK_STAR_BAL", this::unlockStarBal);
        server.commands.put("LIST_ACCOUNT_HISTORY", this::listAccountHistory);
        server.commands.put("CHANGE_PASSWORD", this::changePassword);
        server.commands.put("GET_NICK_CHANGE_COUNT", this::nickChangeCount);
        server.commands.put("CHANGE_NICK_NAME", this::changeNickName);
        server.commands.put("BUY_AVATAR", this::buyAvatar);
        server.commands.put("FRIEND.LIST", this::friendList);
        server.commands.put("FRIEND.CREATE", (s, in) -> befriend(s, in, true));
        server.commands.put("FRIEND.DELETE", (s, in) -> befriend(s, in, false));
        server.commands.put("PM.LIST_CONVERSATION", this::listConversation);
        server.commands.put("PM.LIST", this::listMessages);
        server.commands.put("PM.SEND", this::sendMessage);
        server.commands.put("FEEDBACK", this::feedback);
        server.commands.put("REPORT_ABUSE", this::reportAbuse);
    }

    /**
     * In: Long playerId, Byte mode, Ascii gameId (, Ascii ""). Mode 0, the own profile after
     * login: Ascii nickName, String fullName, Ascii avatar, Byte male, Long chip, Long star, Long
     * chipHold, Long starHold (then PM.UNREAD is pushed when mail waits). Mode -1, any player's
     * profile, that game's record first: Ascii nickName, String fullName, Ascii avatar, Byte male,
     * Ascii birthday, String message, Long chip, Long star, Ascii phone (own only), Ascii email,
     * String address, Byte admin, Ascii clubCode, String clubName, Ascii path, String pathName,
     * Byte 0 attributes, Byte 0 items, Byte n records (Ascii gameId, String gameName, String
     * levelName, Byte currency, Int win, Int lost, Int draw, Short level, Long score, Long
     * previousScore, Long nextScore), Byte friend, Byte n achievements (Ascii image, String name,
     * String description, Long hand, Long time, Ascii gameId). Mode -2, own game
     * statistics: Long signUpTime (not kept: 0), Byte male, Ascii country, String address, String
     * city, Byte n records as in mode -1. Mode -3, own security: Long star, Byte verified, Ascii
     * email, Ascii emailHint, Ascii phone, Byte phoneActivated. Mode -5, own safe box: Long
     * available stars, Long locked stars.
     */
    private OutboundMessage playerProfile(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        Account player = server.account(in.readLong());
        byte mode = in.readByte();
        String gameId = in.readAscii();
        OutboundMessage out = GameServer.ok("PLAYER_PROFILE");
        switch (mode) {
            case 0 -> {
                out.writeAscii(account.nickName);
                out.writeString(account.fullName);
                out.writeAscii(account.avatar);
                out.writeByte((byte) (account.male ? 1 : 0));
                out.writeLong(account.chipBalance);
                out.writeLong(account.starBalance);
                out.writeLong(account.chipHoldBalance);
                out.writeLong(account.starHoldBalance);
                if (unreadCount(account) > 0) {
                    pushUnread(account);
                }
            }
            case -1 -> {
                if (player == null) {
                    throw new Refused("Người chơi không tồn tại");
                }
                out.writeAscii(player.nickName);
                out.writeString(player.fullName);
                out.writeAscii(player.avatar);
                out.writeByte((byte) (player.male ? 1 : 0));
                out.writeAscii("");
                out.writeString("");
                out.writeLong(player.chipBalance);
                out.writeLong(player.starBalance);
                out.writeAscii(player == account && player.phone != null ? player.phone : "");
                out.writeAscii("");
                out.writeString("");
                out.writeByte((byte) 0);
                out.writeAscii("");
                out.writeString("");
                out.writeAscii("");
                out.writeString("");
                out.writeByte((byte) 0);
                out.writeByte((byte) 0);
                writeRecords(out, player, gameId);
                out.writeByte((byte) (friends.getOrDefault(account, Set.of()).contains(player) ? 1 : 0));
                List<Achievement> achieved = achievements.getOrDefault(player, List.of());
                out.writeByte((byte) achieved.size());
                for (Achievement achievement : achieved) {
                    out.writeAscii(achievement.image());
                    out.writeString(achievement.name());
                    out.writeString(achievement.description());
                    out.writeLong(achievement.hand());
                    out.writeLong(achievement.time());
                    out.writeAscii(achievement.gameId());
                }
            }
            case -2 -> {
                out.writeLong(0);
                out.writeByte((byte) (account.male ? 1 : 0));
                out.writeAscii("VN");
                out.writeString("");
                out.writeString("");
                writeRecords(out, account, "");
            }
            case -3 -> {
                out.writeLong(account.starBalance);
                out.writeByte((byte) (account.verified ? 1 : 0));
                out.writeAscii("");
                out.writeAscii("");
                out.writeAscii(account.phone == null ? "" : account.phone);
                out.writeByte((byte) (account.verified ? 1 : 0));
            }
            case -5 -> {
                out.writeLong(account.starBalance);
                out.writeLong(lockedStars.getOrDefault(account, 0L));
            }
            default -> throw new Refused("");
        }
        return out;
    }

    /** Adds a hand the player ended with these earnings to its record in the game. */
    void record(Account player, String gameId, long earned, long hand) {
        GameRecord record = records.computeIfAbsent(player, p -> new HashMap<>()).computeIfAbsent(gameId, g -> new GameRecord());
        record.lastHand = hand;
        if (earned > 0) {
            record.win++;
        } else if (earned < 0) {
            record.lost++;
        } else {
            record.draw++;
        }
        record.score += earned > 0 ? WIN_POINTS : earned < 0 ? LOSS_POINTS : DRAW_POINTS;
    }

    /**
     * Keeps an achievement the operator pushed (ACHM_ACHIEVED) on the account, or on every account
     * logged in (null): its image is where the client's popup loads it, its prize the description.
     */
    void achieve(Account to, String gameId, String code, int prize, String name) {
        Set<Account> accounts = new LinkedHashSet<>();
        if (to != null) {
            accounts.add(to);
        } else {
            server.sessions.stream().filter(session -> session.account != null).forEach(session -> accounts.add(session.account));
        }
        for (Account account : accounts) {
            GameRecord record = records.getOrDefault(account, Map.of()).get(gameId);
            achievements.computeIfAbsent(account, a -> new ArrayList<>()).add(new Achievement(
                    "/com/tellelor/game/images/achm/" + gameId + "/" + code.toLowerCase() + ".png", name,
                    "+" + prize + " Chip", record == null ? 0 : record.lastHand, System.currentTimeMillis(), gameId));
        }
    }

    /** A level in a game: one per thousand points, from 1 to 30. */
    static int level(long score) {
        return (int) Math.max(1, Math.min(30, 1 + score / 1000));
    }

    /** The player's records, the given game's first; a level is a thousand points. */
    private void writeRecords(OutboundMessage out, Account player, String gameId) {
        Map<String, GameRecord> byGame = new LinkedHashMap<>();
        GameRecord first = records.getOrDefault(player, Map.of()).get(gameId);
        if (first != null) {
            byGame.put(gameId, first);
        }
        byGame.putAll(records.getOrDefault(player, Map.of()));
        out.writeByte((byte) byGame.size());
        byGame.forEach((game, record) -> {
            int level = level(record.score);
            out.writeAscii(game);
            out.writeString(GAME_NAMES.getOrDefault(game, game));
            out.writeString("Cấp " + level);
            out.writeByte(record.currency);
            out.writeInt(record.win);
            out.writeInt(record.lost);
            out.writeInt(record.draw);
            out.writeShort((short) level);
            out.writeLong(record.score);
            out.writeLong((level - 1) * 1000L);
            out.writeLong(level * 1000L);
        });
    }

    /**
     * In: Byte 2, Byte 1, Ascii email, String fullName, String address (sent empty: not kept),
     * Ascii phone. Out: nothing. A new phone is saved unverified, to be activated.
     */
    private OutboundMessage updateProfile(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        in.readByte();
        in.readByte();
        in.readAscii();
        in.readString();
        in.readString();
        String phone = in.readAscii();
        if (!phone.matches("0\\d{9,10}")) {
            throw new Refused("Số điện thoại không hợp lệ");
        }
        if (!phone.equals(account.phone)) {
            if (account.verified) {
                throw new Refused("Số điện thoại đã kích hoạt; hãy dùng Đổi số");
            }
            account.phone = phone;
        }
        return GameServer.ok("UPDATE_PROFILE");
    }

    /** In: Ascii otp, sent to the phone by SEND_OTP_AUTO. Out: nothing; the account is verified. */
    private OutboundMessage activatePhone(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        server.checkOtp(account, in.readAscii());
        account.verified = true;
        return GameServer.ok("ACTIVATE_PHONE");
    }

    /**
     * In: Ascii newPhone, Ascii otp (sent to the old phone). Out: nothing; the new phone is not
     * verified yet.
     */
    private OutboundMessage changePhone(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        String phone = in.readAscii();
        if (!phone.matches("0\\d{9,10}")) {
            throw new Refused("Số điện thoại không hợp lệ");
        }
        server.checkOtp(account, in.readAscii());
        account.phone = phone;
        account.verified = false;
        return GameServer.ok("CHANGE_PHONE");
    }

    /** In: Long amount. Out: nothing; the stars go from the balance into the safe box. */
    private OutboundMessage lockStarBal(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        long amount = in.readLong();
        if (!account.verified) {
            throw new Refused("Bạn cần xác thực số điện thoại để dùng chức năng này");
        }
        if (amount < 1 || amount > account.starBalance) {
            throw new Refused("Số Sao không hợp lệ");
        }
        moveStars(account, amount, "Cất vào két");
        return GameServer.ok("LOCK_STAR_BAL");
    }

    /** In: Long amount, Ascii otp. Out: nothing; the stars go from the safe box back to the balance. */
    private OutboundMessage unlockStarBal(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        long amount = in.readLong();
        String otp = in.readAscii();
        if (amount < 1 || amount > lockedStars.getOrDefault(account, 0L)) {
            throw new Refused("Số Sao trong két không đủ");
        }
        server.checkOtp(account, otp);
        moveStars(account, -amount, "Rút khỏi két");
        return GameServer.ok("UNLOCK_STAR_BAL");
    }

    private void moveStars(Account account, long amount, String description) {
        lockedStars.merge(account, amount, Long::sum);
        server.credit(account, 1, -amount, description);
        server.balanceChanged(account);
    }

    /** Adds a line to the account's history in that currency (0 chip, 1 star), after the change. */
    void log(Account account, int currency, String description, long amount) {
        history.computeIfAbsent(account.id + "/" + currency, k -> new ArrayList<>()).add(new Entry(++lastId,
                System.currentTimeMillis(), description, amount, currency == 0 ? account.chipBalance : account.starBalance));
    }

    /**
     * In: Byte currency, then a list page. Out: the account's history in that currency, newest
     * first: hidden id, time, description, amount, balance.
     */
    private OutboundMessage listAccountHistory(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        List<Object[]> rows = new ArrayList<>();
        for (Entry entry : history.getOrDefault(account.id + "/" + in.readByte(), List.of())) {
            rows.add(0, new Object[] {entry.id(), entry.time(), entry.description(), entry.amount(), entry.balance()});
        }
        return GameServer.page("LIST_ACCOUNT_HISTORY", in, 0, "", new GameServer.Column[] {
                new GameServer.Column(51, "ID", "ID"), new GameServer.Column(7, "CREATED", "Thời gian"),
                new GameServer.Column(6, "DESCRIPTION", "Nội dung"), new GameServer.Column(8, "AMOUNT", "Số tiền"),
                new GameServer.Column(8, "BALANCE", "Số dư")}, rows);
    }

    /** In: String oldPassword, String newPassword (6 to 30 characters). Out: nothing. */
    private OutboundMessage changePassword(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        String oldPassword = in.readString();
        String newPassword = in.readString();
        if (!account.password.equals(oldPassword)) {
            throw new Refused("Mật khẩu cũ không đúng");
        }
        if (newPassword.length() < 6 || newPassword.length() > 30) {
            throw new Refused("Mật khẩu mới phải dài từ 6 đến 30 ký tự");
        }
        account.password = newPassword;
        return GameServer.ok("CHANGE_PASSWORD");
    }

    /** In: nothing. Out: Short how many times the account changed its login name. */
    private OutboundMessage nickChangeCount(Session session, InboundMessage in) throws Exception {
        OutboundMessage out = GameServer.ok("GET_NICK_CHANGE_COUNT");
        out.writeShort((short) (int) nickChanges.getOrDefault(session.account(), 0));
        return out;
    }

    /**
     * In: Ascii newNickName (4 to 30 characters, free), String password. Out: Ascii nickName. The
     * n-th change costs 500 x (1 + ... + (n - 1)) chips, the first nothing.
     */
    private OutboundMessage changeNickName(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        String nickName = in.readAscii();
        if (!account.password.equals(in.readString())) {
            throw new Refused("Mật khẩu không đúng");
        }
        if (nickName.length() < 4 || nickName.length() > 30 || !nickName.matches("[A-Za-z0-9_.]+")) {
            throw new Refused("Tên đăng nhập phải dài từ 4 đến 30 ký tự, chỉ gồm chữ, số, '_' và '.'");
        }
        int changes = nickChanges.getOrDefault(account, 0);
        long cost = 500L * changes * (changes + 1) / 2;
        if (account.chipBalance < cost) {
            throw new Refused("Bạn không đủ Chip để đổi tên");
        }
        if (!server.rename(account, nickName)) {
            throw new Refused("Tên đăng nhập đã tồn tại");
        }
        nickChanges.put(account, changes + 1);
        if (cost > 0) {
            server.credit(account, 0, -cost, "Đổi tên đăng nhập");
            server.balanceChanged(account);
        }
        OutboundMessage out = GameServer.ok("CHANGE_NICK_NAME");
        out.writeAscii(account.nickName);
        return out;
    }

    /**
     * In: Short -1 (an uploaded picture), then the picture's bytes to the end of the frame. Out:
     * Ascii avatar path, served on this host from then on. It costs 250 chips.
     */
    private OutboundMessage buyAvatar(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        if (in.readShort() != -1) {
            throw new Refused("");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            while (true) {
                bytes.write(in.readByte());
            }
        } catch (BufferUnderflowException end) {
            // The picture runs to the end of the frame.
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        if (image == null) {
            throw new Refused("Ảnh không hợp lệ");
        }
        if (account.chipBalance < AVATAR_PRICE) {
            throw new Refused("Bạn cần ít nhất 250 Chip để đổi ảnh đại diện");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] body = png.toByteArray();
        String path = AVATAR_PATH + account.id + "-" + (++lastId) + ".png";
        server.pages.put(path, request -> new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(body)));
        account.avatar = path;
        server.credit(account, 0, -AVATAR_PRICE, "Đổi ảnh đại diện");
        server.balanceChanged(account);
        OutboundMessage out = GameServer.ok("BUY_AVATAR");
        out.writeAscii(path);
        return out;
    }

    /**
     * In: nothing. Out: Byte n, then per friend Long id, String fullName, Ascii avatar, Byte male,
     * Byte online.
     */
    private OutboundMessage friendList(Session session, InboundMessage in) throws Exception {
        Set<Account> list = friends.getOrDefault(session.account(), Set.of());
        OutboundMessage out = GameServer.ok("FRIEND.LIST");
        out.writeByte((byte) list.size());
        for (Account friend : list) {
            writePlayer(out, friend);
            out.writeByte((byte) (server.sessions.stream().anyMatch(s -> s.account == friend) ? 1 : 0));
        }
        return out;
    }

    /** Long id, String fullName, Ascii avatar, Byte male. */
    private static void writePlayer(OutboundMessage out, Account player) {
        out.writeLong(player.id);
        out.writeString(player.fullName);
        out.writeAscii(player.avatar);
        out.writeByte((byte) (player.male ? 1 : 0));
    }

    /** FRIEND.CREATE / FRIEND.DELETE. In: Long playerId, String fullName. Out: nothing. */
    private OutboundMessage befriend(Session session, InboundMessage in, boolean add) throws Exception {
        Account account = session.account();
        Account player = server.account(in.readLong());
        if (player == null || player == account) {
            throw new Refused("Người chơi không hợp lệ");
        }
        Set<Account> list = friends.computeIfAbsent(account, a -> new LinkedHashSet<>());
        if (add ? !list.add(player) : !list.remove(player)) {
            throw new Refused(add ? "Hai bạn đã là bạn bè" : "Hai bạn chưa là bạn bè");
        }
        return GameServer.ok(add ? "FRIEND.CREATE" : "FRIEND.DELETE");
    }

    /**
     * In: nothing. Out, newest first: Byte n, then per conversation Long playerId, String
     * fullName, Ascii avatar, Byte male, String lastMessage, Long lastTime, Byte read (1 when no
     * message of it waits unread).
     */
    private OutboundMessage listConversation(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        Map<Account, Message> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (message.from() == account || message.to() == account) {
                last.putIfAbsent(message.from() == account ? message.to() : message.from(), message);
            }
        }
        OutboundMessage out = GameServer.ok("PM.LIST_CONVERSATION");
        out.writeByte((byte) last.size());
        last.forEach((player, message) -> {
            writePlayer(out, player);
            out.writeString(message.text());
            out.writeLong(message.time());
            out.writeByte((byte) (unread.stream().anyMatch(m -> m.from() == player && m.to() == account) ? 0 : 1));
        });
        return out;
    }

    /**
     * In: Byte 4 (one conversation), Long playerId, Byte offset (messages already shown), Byte
     * count. Out, newest first: Byte n, then per message Long senderId, String senderName, String
     * text, Long time. The conversation's messages to the reader are read from then on, and
     * PM.UNREAD (Int) tells the new count.
     */
    private OutboundMessage listMessages(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        if (in.readByte() != 4) {
            throw new Refused("");
        }
        Account player = server.account(in.readLong());
        int offset = in.readByte() & 0xFF;
        int count = in.readByte();
        List<Message> page = new ArrayList<>();
        int skipped = 0;
        for (int i = messages.size() - 1; i >= 0 && page.size() < count; i--) {
            Message message = messages.get(i);
            if (message.from() == account && message.to() == player || message.from() == player && message.to() == account) {
                if (skipped++ >= offset) {
                    page.add(message);
                }
            }
        }
        OutboundMessage out = GameServer.ok("PM.LIST");
        out.writeByte((byte) page.size());
        for (Message message : page) {
            out.writeLong(message.from().id);
            out.writeString(message.from().fullName);
            out.writeString(message.text());
            out.writeLong(message.time());
        }
        if (unread.removeIf(m -> m.from() == player && m.to() == account)) {
            pushUnread(account);
        }
        return out;
    }

    /**
     * In: Long receiverId, String text. Out: nothing. The receiver gets PM.CREATE (Long senderId,
     * String senderName, String text) and PM.UNREAD (Int unread messages).
     */
    private OutboundMessage sendMessage(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        Account player = server.account(in.readLong());
        String text = in.readString().trim();
        if (player == null || player == account) {
            throw new Refused("Người nhận không hợp lệ");
        }
        if (text.isEmpty()) {
            throw new Refused("Tin nhắn trống");
        }
        Message message = new Message(account, player, text, System.currentTimeMillis());
        messages.add(message);
        unread.add(message);
        OutboundMessage push = new OutboundMessage("PM.CREATE");
        push.writeLong(account.id);
        push.writeString(account.fullName);
        push.writeString(text);
        server.push(player, push);
        pushUnread(player);
        return GameServer.ok("PM.SEND");
    }

    private int unreadCount(Account account) {
        return (int) unread.stream().filter(m -> m.to() == account).count();
    }

    private void pushUnread(Account account) {
        OutboundMessage push = new OutboundMessage("PM.UNREAD");
        push.writeInt(unreadCount(account));
        server.push(account, push);
    }

    /** In: String text. Out: nothing; the text is kept and printed on the console. */
    private OutboundMessage feedback(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        String text = in.readString().trim();
        if (text.isEmpty()) {
            throw new Refused("Hãy nhập nội dung góp ý");
        }
        feedbacks.add(account.nickName + ": " + text);
        System.out.println("FEEDBACK from " + account.nickName + ": " + text);
        return GameServer.ok("FEEDBACK");
    }

    /** In: Long playerId, String fullName, String content. Out: nothing; the report is kept and printed. */
    private OutboundMessage reportAbuse(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        Account player = server.account(in.readLong());
        in.readString();
        String content = in.readString().trim();
        if (player == null || player == account) {
            throw new Refused("Người chơi không hợp lệ");
        }
        reports.add(account.nickName + " -> " + player.nickName + ": " + content);
        System.out.println("REPORT_ABUSE from " + account.nickName + " on " + player.nickName + ": " + content);
        return GameServer.ok("REPORT_ABUSE");
    }
}
