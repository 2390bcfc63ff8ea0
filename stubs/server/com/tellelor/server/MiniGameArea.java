package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Account;
import com.tellelor.server.GameServer.Refused;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the game server, not the real one: the mini games. High-low and even-odd
 * (HL_BET.*) run in HighLowGame; here are mini poker (MINI_POKER.*), which adds a share of each
 * stake to the MINI_POKER jar of the pots and breaks it on a straight flush, and the lucky wheel
 * (GET_REMAIN_SPIN, SPIN_LUCKY_WHEEL, BUY_ITEM). Spins and histories live in memory; every draw
 * comes from the server's random source and every win is paid through the account's balance.
 */
class MiniGameArea {
    static final byte STAR = 1;

    /** The poker hands, best first; the index is the band the client draws as poker_band@band. */
    static final String[] BANDS = {"Thùng phá sảnh", "Tứ quý", "Cù lũ", "Thùng", "Sảnh", "Sám cô", "Hai đôi", "Đôi J trở lên", "Mậu thầu"};
    /** What each band pays, in hundredths of the bet; the straight flush breaks the jar instead. */
    static final int[] RATES = {0, 15000, 5000, 2000, 1300, 800, 250, 150, 0};
    static final int JACKPOT = 0, FOUR = 1, FULL_HOUSE = 2, FLUSH = 3, STRAIGHT = 4, THREE = 5, TWO_PAIRS = 6, HIGH_PAIR = 7, NOTHING = 8;

    /** A lucky wheel sector: type (0 chip, 1 star, 2 more spins, 3 lost spin), value, and its weight in the draw. */
    record Prize(byte type, int value, int weight) {
    }

    /** The wheel's sectors, clockwise from the top. */
    static final Prize[] PRIZES = {
            new Prize((byte) 0, 10_000, 20), new Prize((byte) 1, 1_000, 10), new Prize((byte) 2, 1, 15),
            new Prize((byte) 0, 100_000, 3), new Prize((byte) 3, 0, 25), new Prize((byte) 1, 5_000, 2),
            new Prize((byte) 0, 20_000, 15), new Prize((byte) 3, 0, 10)};
    /** The spins a new account has. */
    static final int FREE_SPINS = 1;
    /** BUY_ITEM WOODEN_WHEEL: the price in chips by the number of spins, as BuyLuckyWheelDialog shows them. */
    static final Map<Integer, Long> SPIN_PRICES = Map.of(1, 350L, 3, 1_000L, 7, 2_100L);

    /** One mini poker spin. */
    record Spin(long id, long time, int bet, byte[] cards, int band, long win) {
    }

    private final GameServer server;
    private final Map<Account, List<Spin>> spins = new HashMap<>();
    private final Map<Account, Integer> wheelSpins = new HashMap<>();
    private long lastId;

    MiniGameArea(GameServer server) {
        this.server = server;
        new HighLowGame(server, Integer.getInteger("miniGame.betSeconds", 40),
                Integer.getInteger("miniGame.diceSeconds", 8), Integer.getInteger("miniGame.restSeconds", 5));
        server.commands.put("MINI_POKER.GET_POT_AMOUNT", this::potAmount);
        server.commands.put("MINI_POKER.SPIN", this::spin);
        server.commands.put("MINI_POKER.LIST_HISTORY", this::pokerHistory);
        server.commands.put("MINI_POKER.LIST_JAR_BREAK_LOG", this::jarBreakLog);
        server.commands.put("MINI_POKER.GET_HELP_CONTENT", this::pokerHelp);
        server.commands.put("MINI_POKER.GET_PAYOUT", this::payout);
        server.commands.put("GET_REMAIN_SPIN", this::remainSpin);
        server.commands.put("SPIN_LUCKY_WHEEL", this::spinWheel);
        server.commands.put("BUY_ITEM", this::buyItem);
    }

    static String money(long amount) {
        return String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }

    /** A card id: 4 * (rank - 1) + suit, rank 1 (ace) to 13, suit 0 spade, 1 club, 2 diamond, 3 heart. */
    static byte card(int rank, int suit) {
        return (byte) (4 * (rank - 1) + suit);
    }

    /** The band of five cards; an ace counts high or low in a straight. */
    static int band(byte[] cards) {
        int[] ofRank = new int[14];
        boolean flush = true;
        for (byte card : cards) {
            ofRank[card / 4 + 1]++;
            flush &= card % 4 == cards[0] % 4;
        }
        List<Integer> counts = new ArrayList<>();
        int low = 14, high = 0;
        boolean highPair = false;
        for (int rank = 1; rank <= 13; rank++) {
            if (ofRank[rank] > 0) {
                counts.add(ofRank[rank]);
                low = Math.min(low, rank);
                high = Math.max(high, rank);
                highPair |= ofRank[rank] == 2 && (rank == 1 || rank >= 11);
            }
        }
        counts.sort(Collections.reverseOrder());
        boolean straight = counts.size() == 5 && (high - low == 4 || ofRank[1] + ofRank[10] + ofRank[11] + ofRank[12] + ofRank[13] == 5);
        if (straight && flush) {
            return JACKPOT;
        }
        if (counts.get(0) == 4) {
            return FOUR;
        }
        if (counts.get(0) == 3 && counts.get(1) == 2) {
            return FULL_HOUSE;
        }
        if (flush) {
            return FLUSH;
        }
        if (straight) {
            return STRAIGHT;
        }
        if (counts.get(0) == 3) {
            return THREE;
        }
        if (counts.get(0) == 2 && counts.get(1) == 2) {
            return TWO_PAIRS;
        }
        return highPair ? HIGH_PAIR : NOTHING;
    }

    private static int pokerBet(int bet) throws Refused {
        for (int allowed : Pots.BETS) {
            if (allowed == bet) {
                return bet;
            }
        }
        throw new Refused("Mức cược không hợp lệ");
    }

    /** In: Int bet, Byte currency. Out: Long the MINI_POKER jar for that bet. */
    private OutboundMessage potAmount(Session session, InboundMessage in) throws Exception {
        int bet = pokerBet(in.readInt());
        OutboundMessage out = GameServer.ok("MINI_POKER.GET_POT_AMOUNT");
        out.writeLong(server.pots.amount("MINI_POKER", bet));
        return out;
    }

    /**
     * In: Byte currency, Int bet (100, 1000 or 10000 stars). Five cards from a shuffled deck; the
     * stake goes, 2% of it into the jar, and the band's win comes back, or the whole jar on a
     * straight flush. Out: bytes the five card ids, Byte band, Int the band's rate in hundredths,
     * Long win, Long the jar now, Byte 1 when the jar broke; then BALANCE_CHANGED, which a refused
     * spin gets too.
     */
    private OutboundMessage spin(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        in.readByte();
        int bet;
        try {
            bet = pokerBet(in.readInt());
            if (account.starBalance - account.starHoldBalance < bet) {
                throw new Refused("Bạn không đủ Sao để quay", (byte) 17);
            }
        } catch (Refused refused) {
            // The client has taken the stake off already: the balance puts it right.
            server.balanceChanged(account);
            throw refused;
        }
        List<Byte> deck = new ArrayList<>();
        for (byte id = 0; id < 52; id++) {
            deck.add(id);
        }
        Collections.shuffle(deck, server.random);
        byte[] cards = new byte[5];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = deck.get(i);
        }
        int band = band(cards);
        server.credit(account, 1, -bet, "Mini poker: đặt cược");
        server.pots.add("MINI_POKER", bet, bet / 50);
        long win = band == JACKPOT ? server.pots.breakJar("MINI_POKER", bet, account) : (long) bet * RATES[band] / 100;
        server.credit(account, 1, win, "Mini poker: thắng");
        spins.computeIfAbsent(account, a -> new ArrayList<>()).add(0, new Spin(++lastId, System.currentTimeMillis(), bet, cards, band, win));

        OutboundMessage out = GameServer.ok("MINI_POKER.SPIN");
        out.writeInt(cards.length);
        out.write(cards);
        out.writeByte((byte) band);
        out.writeInt(RATES[band]);
        out.writeLong(win);
        out.writeLong(server.pots.amount("MINI_POKER", bet));
        out.writeByte((byte) (band == JACKPOT ? 1 : 0));
        server.balanceChanged(account);
        return out;
    }

    /** In: Byte currency, then a list page. Out: the account's spins, newest first. */
    private OutboundMessage pokerHistory(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        in.readByte();
        List<Object[]> rows = new ArrayList<>();
        for (Spin spin : spins.getOrDefault(account, List.of())) {
            StringBuilder hex = new StringBuilder();
            for (byte card : spin.cards()) {
                hex.append(String.format("%02x", card));
            }
            rows.add(new Object[] {spin.id(), spin.time(), spin.bet(), hex.toString(), BANDS[spin.band()], spin.win()});
        }
        return GameServer.page("MINI_POKER.LIST_HISTORY", in, 0, "", new GameServer.Column[] {
                new GameServer.Column(51, "ID", "ID"), new GameServer.Column(7, "TIME", "Thời gian"), new GameServer.Column(8, "BET", "Mức cược"),
                new GameServer.Column(5, "CARDS", "Bộ bài"), new GameServer.Column(6, "BAND", "Kết quả"), new GameServer.Column(8, "WIN_AMOUNT", "Thắng")}, rows);
    }

    /** In: Byte currency, then a list page. Out: the MINI_POKER jars that broke, newest first. */
    private OutboundMessage jarBreakLog(Session session, InboundMessage in) throws Exception {
        in.readByte();
        List<Object[]> rows = new ArrayList<>();
        for (Pots.Break jar : server.pots.breaks) {
            if (jar.game().equals("MINI_POKER")) {
                rows.add(new Object[] {jar.time(), jar.fullName(), jar.bet(), jar.amount()});
            }
        }
        return GameServer.page("MINI_POKER.LIST_JAR_BREAK_LOG", in, 0, "", new GameServer.Column[] {
                new GameServer.Column(7, "TIME", "Thời gian"), new GameServer.Column(6, "PLAYER", "Người chơi"),
                new GameServer.Column(8, "BET", "Mức cược"), new GameServer.Column(8, "WIN_AMOUNT", "Nổ hũ")}, rows);
    }

    /** In: nothing. Out: String the rules. */
    private OutboundMessage pokerHelp(Session session, InboundMessage in) {
        OutboundMessage out = GameServer.ok("MINI_POKER.GET_HELP_CONTENT");
        out.writeString("Chọn mức cược rồi kéo cần: năm lá bài được chia từ một bộ bài đã xáo. Bộ bài càng mạnh, thưởng càng lớn."
                + " Mỗi lượt quay góp 2% tiền cược vào hũ; thùng phá sảnh nổ cả hũ của mức cược đó.");
        return out;
    }

    /** In: nothing. Out: Byte n, n x (String band, bytes sample cards, Int rate in hundredths, 0 = the jar), the winning bands. */
    private OutboundMessage payout(Session session, InboundMessage in) {
        byte[][] samples = {
                {card(10, 0), card(11, 0), card(12, 0), card(13, 0), card(1, 0)},
                {card(9, 0), card(9, 1), card(9, 2), card(9, 3), card(2, 3)},
                {card(7, 0), card(7, 1), card(7, 2), card(4, 0), card(4, 3)},
                {card(2, 3), card(5, 3), card(8, 3), card(11, 3), card(13, 3)},
                {card(5, 0), card(6, 2), card(7, 1), card(8, 3), card(9, 0)},
                {card(3, 0), card(3, 2), card(3, 3), card(9, 1), card(12, 0)},
                {card(6, 0), card(6, 3), card(10, 1), card(10, 2), card(13, 0)},
                {card(11, 1), card(11, 2), card(2, 0), card(5, 3), card(9, 1)}};
        OutboundMessage out = GameServer.ok("MINI_POKER.GET_PAYOUT");
        out.writeByte((byte) samples.length);
        for (int band = 0; band < samples.length; band++) {
            out.writeString(BANDS[band]);
            out.writeInt(samples[band].length);
            out.write(samples[band]);
            out.writeInt(RATES[band]);
        }
        return out;
    }

    private int wheelSpins(Account account) {
        return wheelSpins.getOrDefault(account, FREE_SPINS);
    }

    /** In: nothing. Out: Int the account's spins, Byte n, n x (Byte type, Int value), the sectors clockwise from the top. */
    private OutboundMessage remainSpin(Session session, InboundMessage in) throws Exception {
        OutboundMessage out = GameServer.ok("GET_REMAIN_SPIN");
        out.writeInt(wheelSpins(session.account()));
        out.writeByte((byte) PRIZES.length);
        for (Prize prize : PRIZES) {
            out.writeByte(prize.type());
            out.writeInt(prize.value());
        }
        return out;
    }

    /** In: nothing. Takes a spin and pays the sector drawn by weight. Out: Byte sector, String what it gave; then BALANCE_CHANGED. */
    private OutboundMessage spinWheel(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        if (wheelSpins(account) <= 0) {
            throw new Refused("Bạn đã hết lượt quay");
        }
        int draw = server.random.nextInt(100);
        int index = 0;
        while (draw >= PRIZES[index].weight()) {
            draw -= PRIZES[index++].weight();
        }
        Prize prize = PRIZES[index];
        wheelSpins.put(account, wheelSpins(account) - 1 + (prize.type() == 2 ? prize.value() : 0));
        String text = switch (prize.type()) {
            case 0 -> "Bạn nhận được " + money(prize.value()) + " Chip";
            case 1 -> "Bạn nhận được " + money(prize.value()) + " Sao";
            case 2 -> "Bạn được thêm " + prize.value() + " lượt quay";
            default -> "Chúc bạn may mắn lần sau";
        };
        if (prize.type() == 0 || prize.type() == 1) {
            server.credit(account, prize.type(), prize.value(), "Vòng quay may mắn");
        }
        OutboundMessage out = GameServer.ok("SPIN_LUCKY_WHEEL");
        out.writeByte((byte) index);
        out.writeString(text);
        server.balanceChanged(account);
        return out;
    }

    /** In: Ascii item (WOODEN_WHEEL), Byte spins (1, 3 or 7). Out: nothing; the spins are added and their price in chips taken. */
    private OutboundMessage buyItem(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        String item = in.readAscii();
        int count = in.readByte();
        Long price = SPIN_PRICES.get(count);
        if (!item.equals("WOODEN_WHEEL") || price == null) {
            throw new Refused("Vật phẩm không có bán");
        }
        if (account.chipBalance - account.chipHoldBalance < price) {
            throw new Refused("Bạn không đủ Chip", (byte) 17);
        }
        server.credit(account, 0, -price, "Mua " + count + " lượt quay");
        wheelSpins.put(account, wheelSpins(account) + count);
        server.balanceChanged(account);
        return GameServer.ok("BUY_ITEM");
    }

    /** The accounts logged in now, each once. */
    static Set<Account> players(GameServer server) {
        Set<Account> players = new LinkedHashSet<>();
        for (Session session : server.sessions) {
            if (session.account != null) {
                players.add(session.account);
            }
        }
        return players;
    }
}
