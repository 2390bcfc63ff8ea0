package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;

import java.nio.BufferUnderflowException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A stand-in for the game server, not the real one: the lobby's side of it. It serves the chat
 * channels (CHAT.SUBS, CHAT.LOAD, CHAT.SEND, CHAT.UNSUBS, with the CHAT.MSG push), the top lists
 * (TOP_RICH_PLAYER by currency or by game), the event posts (SHOW_EVENT_NOTIFICATION), the place a
 * connection is in (GET_LAST_PATH) and the HTTP pages list_head_lines.jsp and list_promotion.jsp.
 * The operator's pushes come from {@link Operator}.
 */
public class LobbyArea {
    /** The chat channels whose lines stay inside the place a connection is in: a room's and a table's. */
    private static final byte CHANNEL_ROOM = 2, CHANNEL_TABLE = 4;
    /** The lines a channel keeps, as many as the client's chat box shows. */
    private static final int HISTORY = 128;
    private static final int TOP = 20;
    private static final long DAY = 24 * 3600_000L;

    /** One chat line. */
    private record Line(long senderId, String name, String text) {
    }

    /** A headline for the places its channel names ("*" for every place). */
    private record Headline(String channel, String content, String url) {
    }

    /** An event post; its link opens from the JOIN_THE_EVENT button. */
    private record Post(String category, String title, Date created, String content, String link) {
    }

    /** A bonus rate on one payment method, for amounts from min to max, between two times. */
    private record Promotion(long start, long end, String method, int rate, long min, long max) {
    }

    private final GameServer server;
    /** Each channel's lines, oldest first, by the channel's key (see key). */
    private final Map<String, List<Line>> chats = new HashMap<>();
    /** Each connection's channels; a room's or a table's lines follow the place instead (see key). */
    private final Map<Session, Set<Byte>> subscriptions = new HashMap<>();
    private final List<Headline> headlines = new ArrayList<>(List.of(
            new Headline("*", "Chào mừng bạn đến với sân chơi, chúc bạn may mắn!", ""),
            new Headline("Lobby", "Xem ai đang dẫn đầu bảng Đại gia", "vh://topRich"),
            new Headline("Lobby", "Quay vòng quay may mắn mỗi ngày để nhận quà", "vh://luckyWheel")));
    private final List<Post> posts;
    private final List<Promotion> promotions;

    LobbyArea(GameServer server) {
        this.server = server;
        long now = System.currentTimeMillis();
        posts = List.of(
                new Post("Sự kiện", "Đua top Đại gia tuần này", new Date(now - DAY),
                        "Mười người giàu sao nhất cuối tuần nhận quà từ ban tổ chức.", "vh://topRich"),
                new Post("Sự kiện", "Vòng quay may mắn", new Date(now - 2 * DAY),
                        "Mỗi ngày một lượt quay miễn phí, trúng sao và vật phẩm.", "vh://luckyWheel"),
                new Post("Khuyến mãi", "Nạp thẻ cào tặng 20%", new Date(now - 3 * DAY),
                        "Nạp sao bằng thẻ cào từ 100.000 được tặng thêm 20%.", ""));
        promotions = List.of(new Promotion(now - DAY, now + 30 * DAY, "sc", 20, 100_000, 10_000_000));

        server.commands.put("CHAT.SUBS", this::subscribe);
        server.commands.put("CHAT.UNSUBS", this::unsubscribe);
        server.commands.put("CHAT.LOAD", this::load);
        server.commands.put("CHAT.SEND", this::send);
        server.commands.put("TOP_RICH_PLAYER", this::topRichPlayer);
        server.commands.put("SHOW_EVENT_NOTIFICATION", this::eventNotification);
        server.commands.put("GET_LAST_PATH", this::lastPath);
        server.pages.put("/list_head_lines.jsp", this::headLines);
        server.pages.put("/list_promotion.jsp", request -> GameServer.text(promotionList()));
    }

    /**
     * The key of a connection's channel: a room's and a table's lines stay in the place the
     * connection is in; the others (the world's, 101 high-low, 102 the slots) are one for all.
     */
    private String key(Session session, byte channel) {
        return channel == CHANNEL_ROOM || channel == CHANNEL_TABLE ? channel + "@" + session.path : String.valueOf(channel);
    }

    /** In: Byte channel. Out: nothing; the connection gets the channel's lines from now on. */
    private OutboundMessage subscribe(Session session, InboundMessage in) throws Exception {
        session.account();
        subscriptions.computeIfAbsent(session, s -> new HashSet<>()).add(in.readByte());
        return GameServer.ok("CHAT.SUBS");
    }

    /** In: Byte channel. Out: nothing. */
    private OutboundMessage unsubscribe(Session session, InboundMessage in) {
        Set<Byte> channels = subscriptions.get(session);
        if (channels != null) {
            channels.remove(in.readByte());
        }
        return GameServer.ok("CHAT.UNSUBS");
    }

    /**
     * In: Byte channel, Byte skip, Byte limit. Out: Byte n, then n lines newest first, skipping
     * the newest skip: Long senderId, String name, String text.
     */
    private OutboundMessage load(Session session, InboundMessage in) {
        List<Line> lines = chats.getOrDefault(key(session, in.readByte()), List.of());
        int skip = in.readByte();
        int limit = in.readByte();
        OutboundMessage out = GameServer.ok("CHAT.LOAD");
        int from = lines.size() - 1 - skip;
        int n = Math.max(0, Math.min(limit, from + 1));
        out.writeByte((byte) n);
        for (int i = from; i > from - n; i--) {
            Line line = lines.get(i);
            out.writeLong(line.senderId());
            out.writeString(line.name());
            out.writeString(line.text());
        }
        return out;
    }

    /**
     * In: String text, Byte channel. Out: nothing (the client shows its own line). Every other
     * connection on the channel, and for a room's or a table's channel everyone in that place,
     * gets CHAT.MSG: Byte channel, String name, String text, Ascii avatar, Byte male, Long senderId.
     */
    private OutboundMessage send(Session session, InboundMessage in) throws Exception {
        GameServer.Account account = session.account();
        String text = in.readString();
        byte channel = in.readByte();
        if (text == null || text.isBlank()) {
            throw new GameServer.Refused("");
        }
        String key = key(session, channel);
        List<Line> lines = chats.computeIfAbsent(key, k -> new ArrayList<>());
        lines.add(new Line(account.id, account.fullName, text));
        if (lines.size() > HISTORY) {
            lines.remove(0);
        }
        OutboundMessage out = new OutboundMessage("CHAT.MSG");
        out.writeByte(channel);
        out.writeString(account.fullName);
        out.writeString(text);
        out.writeAscii(account.avatar);
        out.writeByte((byte) (account.male ? 1 : 0));
        out.writeLong(account.id);
        byte[] frame = server.frame(out);
        subscriptions.keySet().retainAll(server.sessions);
        for (Session other : server.sessions) {
            // A room's or a table's lines reach everyone in it, chat box open or not: the
            // client counts them on its chat button and shows a table's at the sender's seat.
            // A player who has moved on no longer gets the old place's lines.
            boolean reached = channel == CHANNEL_ROOM || channel == CHANNEL_TABLE ? key.equals(key(other, channel))
                    : subscriptions.getOrDefault(other, Set.of()).contains(channel);
            if (other != session && reached) {
                other.send(frame);
            }
        }
        return null;
    }

    /**
     * In: Byte currency (TopRichDialog), or Ascii gameId (TopScoreDialog); a body of one byte is a
     * currency. Out: Byte n, then the richest in that currency (balance and what is held), or the
     * best scores in that game: Long id, String fullName, Byte vip, Long score, [Short level, for
     * a game,] Byte 0, Byte prevPlayer, Ascii avatar. No one is a VIP and there are no earlier
     * periods here, so both flags are 0.
     */
    private OutboundMessage topRichPlayer(Session session, InboundMessage in) {
        byte first = in.readByte();
        StringBuilder gameId = new StringBuilder();
        try {
            for (int i = 0; i < first; i++) {
                gameId.append((char) in.readByte());
            }
        } catch (BufferUnderflowException e) {
            gameId = null;
        }
        boolean byGame = gameId != null && gameId.length() > 0;
        Map<GameServer.Account, Long> ranked = new HashMap<>();
        for (GameServer.Account account : server.accounts()) {
            if (!byGame) {
                ranked.put(account, first == 0 ? account.chipBalance + account.chipHoldBalance
                        : account.starBalance + account.starHoldBalance);
            } else {
                ProfileArea.GameRecord record = server.profile.records.getOrDefault(account, Map.of()).get(gameId.toString());
                if (record != null) {
                    ranked.put(account, record.score);
                }
            }
        }
        List<GameServer.Account> top = new ArrayList<>(ranked.keySet());
        top.sort(Comparator.comparing((GameServer.Account a) -> -ranked.get(a)).thenComparing(a -> a.id));
        top = top.subList(0, Math.min(TOP, top.size()));
        OutboundMessage out = GameServer.ok("TOP_RICH_PLAYER");
        out.writeByte((byte) top.size());
        for (GameServer.Account account : top) {
            long score = ranked.get(account);
            out.writeLong(account.id);
            out.writeString(account.fullName);
            out.writeByte((byte) 0);
            out.writeLong(score);
            if (byGame) {
                out.writeShort((short) ProfileArea.level(score));
            }
            out.writeByte((byte) 0);
            out.writeByte((byte) 0);
            out.writeAscii(account.avatar);
        }
        return out;
    }

    /**
     * In: nothing. Out: Byte categories, each a String; Byte posts, each String category, String
     * title, Ascii created (dd/MM/yyyy), String content, String link, String "".
     */
    private OutboundMessage eventNotification(Session session, InboundMessage in) {
        Set<String> categories = new LinkedHashSet<>();
        posts.forEach(post -> categories.add(post.category()));
        OutboundMessage out = GameServer.ok("SHOW_EVENT_NOTIFICATION");
        out.writeByte((byte) categories.size());
        categories.forEach(out::writeString);
        out.writeByte((byte) posts.size());
        for (Post post : posts) {
            out.writeString(post.category());
            out.writeString(post.title());
            out.writeAscii(new SimpleDateFormat("dd/MM/yyyy").format(post.created()));
            out.writeString(post.content());
            out.writeString(post.link());
            out.writeString("");
        }
        return out;
    }

    /** In: nothing. Out: Ascii path (Lobby, or Lobby.zone[.room[.table]]), String password (""). */
    private OutboundMessage lastPath(Session session, InboundMessage in) {
        OutboundMessage out = GameServer.ok("GET_LAST_PATH");
        out.writeAscii(session.path);
        out.writeString("");
        return out;
    }

    /**
     * GET list_head_lines.jsp?p=channel,channel... : the headlines of those channels, in Dic text
     * (n.content, n.url).
     */
    private MockResponse headLines(RecordedRequest request) {
        String p = request.getRequestUrl().queryParameter("p");
        List<String> channels = Arrays.asList((p == null ? "" : p).split(","));
        StringBuilder body = new StringBuilder();
        int n = 0;
        for (Headline line : headlines) {
            if (channels.contains(line.channel())) {
                body.append(n).append(".content=").append(line.content()).append('\n');
                body.append(n++).append(".url=").append(line.url()).append('\n');
            }
        }
        return GameServer.text(body.toString());
    }

    /** The promotions that have not ended, in Dic text (n.start, end, method, rate, min, max). */
    private String promotionList() {
        StringBuilder body = new StringBuilder();
        int n = 0;
        for (Promotion promotion : promotions) {
            if (promotion.end() >= System.currentTimeMillis()) {
                body.append(n).append(".start=").append(promotion.start()).append('\n')
                        .append(n).append(".end=").append(promotion.end()).append('\n')
                        .append(n).append(".method=").append(promotion.method()).append('\n')
                        .append(n).append(".rate=").append(promotion.rate()).append('\n')
                        .append(n).append(".min=").append(promotion.min()).append('\n')
                        .append(n++).append(".max=").append(promotion.max()).append('\n');
            }
        }
        return body.toString();
    }
}
