package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;

import java.nio.BufferUnderflowException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the game server's slot machines, not the real one. One machine model serves the
 * five slot games (LAN_WAI_FONG, THUNDER_TRANSMISSION, ALADDIN, EXPLORING_EGYPT, HOLY_SWORD), each
 * with its own reels, bet lines and payouts: the &lt;CODE&gt;.GET_DATA, GET_PROMOTION,
 * GET_POT_AMOUNT, SPIN, LIST_JAR_BREAK_LOG, LIST_HISTORY and GET_HELP_CONTENT commands, and
 * EXPLORING_EGYPT.GET_AVAILABLE_POT. A spin draws the symbols, pays each chosen line the best
 * payout its symbols make from the left reel, adds a share of the stake to the game's pot in
 * Pots and breaks it on the jar payout, and pays through the account's stars.
 */
class SlotArea {
    /** The share of each stake that goes to the pot, in percent. */
    static final int POT_SHARE = 2;
    /** A win of at least this many times the stake is a big win. */
    static final int BIG_WIN = 10;
    /** Every day from this hour for one hour, line wins are multiplied by PROMOTION_RATE. */
    static final int PROMOTION_HOUR = 20;
    static final int PROMOTION_RATE = 2;

    /** The bet lines of five reels: the row (0 = top) each line crosses on each reel. */
    private static final String[] LINES_5 = {"11111", "00000", "22222", "01210", "21012", "00100", "22122", "12221",
            "10001", "10101", "12121", "01010", "21212", "11011", "11211", "01110", "21112", "02020", "20202", "02220",
            "20002", "10201", "12021", "00200", "22022"};
    private static final String[] LINES_3 = {"111", "000", "222", "012", "210"};

    /** One game's machine; a payout is {rate in hundredths (0 = the jar), symbol, count, ...}. */
    private record Machine(String code, int[] weights, String[] lines, List<int[]> payouts) {
        int symbols() {
            return weights.length;
        }

        int reels() {
            return lines[0].length();
        }
    }

    /** One spin in a player's history. */
    private record Spin(long id, long time, int bet, int lines, long win) {
    }

    private final GameServer server;
    private final Map<String, List<Spin>> histories = new HashMap<>();
    private long lastSpinId;

    SlotArea(GameServer server) {
        this.server = server;
        // Per symbol: the rates of three, four and five in a row; five of the last symbol break the jar.
        add(new Machine("LAN_WAI_FONG", new int[] {6, 6, 5, 4, 3, 2, 1}, Arrays.copyOf(LINES_5, 20), rows(new int[][] {
                {300, 1000, 3000}, {400, 1200, 4000}, {500, 1500, 5000}, {800, 2500, 8000}, {1000, 4000, 15000},
                {2000, 8000, 30000}, {3000, 10000, 0}})));
        add(new Machine("THUNDER_TRANSMISSION", new int[] {5, 5, 5, 4, 3, 2, 1}, Arrays.copyOf(LINES_5, 9), rows(new int[][] {
                {500, 1500, 5000}, {500, 1500, 5000}, {800, 2000, 8000}, {1000, 3000, 10000}, {1500, 5000, 20000},
                {2500, 10000, 40000}, {5000, 20000, 0}})));
        add(new Machine("ALADDIN", new int[] {7, 6, 5, 4, 3, 2, 1}, LINES_5, rows(new int[][] {
                {200, 800, 2500}, {300, 1000, 3000}, {500, 1500, 5000}, {800, 2500, 8000}, {1000, 4000, 12000},
                {2000, 6000, 25000}, {3000, 10000, 0}})));
        add(new Machine("EXPLORING_EGYPT", new int[] {6, 5, 5, 4, 3, 2, 1}, Arrays.copyOf(LINES_5, 20), rows(new int[][] {
                {300, 1000, 3000}, {400, 1200, 4000}, {600, 2000, 6000}, {800, 2500, 8000}, {1200, 4000, 15000},
                {2000, 8000, 30000}, {4000, 15000, 0}})));
        // Three of a kind, three of the last symbol break the jar; one of each of the first three; two of symbol 4.
        add(new Machine("HOLY_SWORD", new int[] {5, 4, 4, 3, 2, 1}, LINES_3, List.of(
                new int[] {300, 0, 3}, new int[] {500, 1, 3}, new int[] {800, 2, 3}, new int[] {1500, 3, 3},
                new int[] {3000, 4, 3}, new int[] {0, 5, 3}, new int[] {100, 0, 1, 1, 1, 2, 1}, new int[] {50, 4, 2})));
        server.commands.put("EXPLORING_EGYPT.GET_AVAILABLE_POT", this::egyptPots);
    }

    /** The payouts of three, four and five in a row of each symbol. */
    private static List<int[]> rows(int[][] rates) {
        List<int[]> payouts = new ArrayList<>();
        for (int symbol = 0; symbol < rates.length; symbol++) {
            for (int k = 0; k < 3; k++) {
                payouts.add(new int[] {rates[symbol][k], symbol, 3 + k});
            }
        }
        return payouts;
    }

    private void add(Machine machine) {
        String code = machine.code() + ".";
        server.commands.put(code + "GET_DATA", (s, in) -> data(machine));
        server.commands.put(code + "GET_PROMOTION", (s, in) -> promotion(machine));
        server.commands.put(code + "GET_POT_AMOUNT", (s, in) -> potAmount(machine, in));
        server.commands.put(code + "SPIN", (s, in) -> spin(machine, s, in));
        server.commands.put(code + "LIST_JAR_BREAK_LOG", (s, in) -> jarBreakLog(machine, in));
        server.commands.put(code + "LIST_HISTORY", (s, in) -> history(machine, s, in));
        server.commands.put(code + "GET_HELP_CONTENT", (s, in) -> help(machine));
    }

    /**
     * In: nothing. Out: Byte lines, per line Byte id, bytes rows (one per reel, 0 = top); Byte
     * payouts, per payout Byte k, k x (Byte symbol, Byte count), Int rate in hundredths (0 = the jar).
     */
    private OutboundMessage data(Machine machine) {
        OutboundMessage out = GameServer.ok(machine.code() + ".GET_DATA");
        out.writeByte((byte) machine.lines().length);
        for (int id = 1; id <= machine.lines().length; id++) {
            out.writeByte((byte) id);
            byte[] rows = row(machine, id);
            out.writeInt(rows.length);
            out.write(rows);
        }
        out.writeByte((byte) machine.payouts().size());
        for (int[] payout : machine.payouts()) {
            out.writeByte((byte) (payout.length / 2));
            for (int i = 1; i < payout.length; i++) {
                out.writeByte((byte) payout[i]);
            }
            out.writeInt(payout[0]);
        }
        return out;
    }

    /** The rows bet line id crosses, one per reel. */
    private static byte[] row(Machine machine, int id) {
        byte[] rows = machine.lines()[id - 1].getBytes();
        for (int i = 0; i < rows.length; i++) {
            rows[i] -= '0';
        }
        return rows;
    }

    /** The promotions not over yet, today's and tomorrow's: {start, end} in milliseconds. */
    private static List<long[]> promotions(long now) {
        List<long[]> promotions = new ArrayList<>();
        for (int day = 0; day < 2; day++) {
            long start = LocalDate.now().plusDays(day).atTime(LocalTime.of(PROMOTION_HOUR, 0))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if (start + 3_600_000 > now) {
                promotions.add(new long[] {start, start + 3_600_000});
            }
        }
        return promotions;
    }

    /** In: nothing. Out: Long now, Byte n, n x (Long start, Long end, Int rate). */
    private OutboundMessage promotion(Machine machine) {
        long now = System.currentTimeMillis();
        OutboundMessage out = GameServer.ok(machine.code() + ".GET_PROMOTION");
        out.writeLong(now);
        List<long[]> promotions = promotions(now);
        out.writeByte((byte) promotions.size());
        for (long[] promotion : promotions) {
            out.writeLong(promotion[0]);
            out.writeLong(promotion[1]);
            out.writeInt(PROMOTION_RATE);
        }
        return out;
    }

    private static int checkedBet(int bet) throws GameServer.Refused {
        for (int allowed : Pots.BETS) {
            if (allowed == bet) {
                return bet;
            }
        }
        throw new GameServer.Refused("Mức cược không hợp lệ");
    }

    /** In: Int bet per line, Byte currency. Out: Long pot. */
    private OutboundMessage potAmount(Machine machine, InboundMessage in) throws GameServer.Refused {
        int bet = checkedBet(in.readInt());
        OutboundMessage out = GameServer.ok(machine.code() + ".GET_POT_AMOUNT");
        out.writeLong(server.pots.amount(machine.code(), bet));
        return out;
    }

    /** In: Byte currency. Out: Byte n, n x (Int stake, Long pot), one per table of the game. */
    private OutboundMessage egyptPots(Session session, InboundMessage in) {
        OutboundMessage out = GameServer.ok("EXPLORING_EGYPT.GET_AVAILABLE_POT");
        out.writeByte((byte) Pots.BETS.length);
        for (int bet : Pots.BETS) {
            out.writeInt(bet);
            out.writeLong(server.pots.amount("EXPLORING_EGYPT", bet));
        }
        return out;
    }

    /**
     * In: Byte currency (stars are the only one), Int bet per line, Byte 1, then the chosen line
     * ids, a byte each, to the end. Out: bytes symbols (row by row, top row first), Int currency,
     * Long win, Long pot, Byte jar broke, Byte n, n x (Byte line, Int rate in hundredths), Byte big
     * win; then BALANCE_CHANGED.
     * A refused spin also pushes BALANCE_CHANGED, since the client has taken the stake off already.
     */
    private OutboundMessage spin(Machine machine, Session session, InboundMessage in) throws Exception {
        GameServer.Account account = session.account();
        int currency = in.readByte();
        int bet = in.readInt();
        in.readByte();
        Set<Byte> chosen = new LinkedHashSet<>();
        try {
            while (true) {
                chosen.add(in.readByte());
            }
        } catch (BufferUnderflowException end) {
            // The line ids run to the end of the message.
        }
        long stake = (long) bet * chosen.size();
        try {
            checkedBet(bet);
            for (byte id : chosen) {
                if (id < 1 || id > machine.lines().length) {
                    throw new GameServer.Refused("Dòng cược không hợp lệ");
                }
            }
            if (chosen.isEmpty()) {
                throw new GameServer.Refused("Bạn chưa chọn dòng cược nào");
            }
            if (account.starBalance - account.starHoldBalance < stake) {
                throw new GameServer.Refused("Bạn không đủ Sao để quay", (byte) 17);
            }
        } catch (GameServer.Refused refused) {
            server.balanceChanged(account);
            throw refused;
        }
        server.credit(account, 1, -stake, name(machine) + ": quay");
        server.pots.add(machine.code(), bet, stake * POT_SHARE / 100);

        byte[] symbols = new byte[machine.reels() * 3];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = draw(machine);
        }
        long now = System.currentTimeMillis();
        int promotionRate = 1;
        for (long[] promotion : promotions(now)) {
            if (promotion[0] <= now && now < promotion[1]) {
                promotionRate = PROMOTION_RATE;
            }
        }
        long win = 0;
        boolean jar = false;
        Map<Byte, Integer> rates = new LinkedHashMap<>();
        for (byte id : chosen) {
            int[] payout = best(machine, symbols, row(machine, id));
            if (payout == null || payout[0] == 0 && jar) {
                continue;
            }
            if (payout[0] == 0) {
                jar = true;
                win += server.pots.breakJar(machine.code(), bet, account);
            } else {
                win += (long) bet * payout[0] * promotionRate / 100;
            }
            rates.put(id, payout[0]);
        }
        server.credit(account, 1, win, name(machine) + ": thắng");
        histories.computeIfAbsent(machine.code() + account.id, k -> new ArrayList<>())
                .add(0, new Spin(++lastSpinId, now, bet, chosen.size(), win));
        server.balanceChanged(account);

        OutboundMessage out = GameServer.ok(machine.code() + ".SPIN");
        out.writeInt(symbols.length);
        out.write(symbols);
        out.writeInt(currency);
        out.writeLong(win);
        out.writeLong(server.pots.amount(machine.code(), bet));
        out.writeByte((byte) (jar ? 1 : 0));
        out.writeByte((byte) rates.size());
        rates.forEach((id, rate) -> {
            out.writeByte(id);
            out.writeInt(rate);
        });
        out.writeByte((byte) (!jar && win >= BIG_WIN * stake ? 1 : 0));
        return out;
    }

    /** One symbol, drawn by the machine's weights. */
    /** The machine's name in the account history: Lan Wai Fong for LAN_WAI_FONG. */
    private static String name(Machine machine) {
        StringBuilder name = new StringBuilder();
        for (String word : machine.code().split("_")) {
            name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
        }
        return name.toString();
    }

    private byte draw(Machine machine) {
        int n = server.random.nextInt(Arrays.stream(machine.weights()).sum());
        byte symbol = 0;
        while (n >= machine.weights()[symbol]) {
            n -= machine.weights()[symbol++];
        }
        return symbol;
    }

    /**
     * The best payout the line makes: one whose symbols are those of the line's first reels, as
     * many as it counts, in any order. The jar comes first, then the highest rate; null for none.
     */
    private static int[] best(Machine machine, byte[] symbols, byte[] rows) {
        int[] best = null;
        for (int[] payout : machine.payouts()) {
            int[] need = new int[machine.symbols()];
            int count = 0;
            for (int i = 1; i < payout.length; i += 2) {
                need[payout[i]] += payout[i + 1];
                count += payout[i + 1];
            }
            for (int reel = 0; reel < count; reel++) {
                need[symbols[rows[reel] * machine.reels() + reel]]--;
            }
            if (Arrays.stream(need).allMatch(n -> n == 0)
                    && (best == null || payout[0] == 0 || best[0] != 0 && payout[0] > best[0])) {
                best = payout;
            }
        }
        return best;
    }

    /** In: Byte currency, then a list page. Out: the game's broken jars, newest first: time, winner, bet per line, amount. */
    private OutboundMessage jarBreakLog(Machine machine, InboundMessage in) {
        in.readByte();
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < server.pots.breaks.size(); i++) {
            Pots.Break jar = server.pots.breaks.get(i);
            if (jar.game().equals(machine.code())) {
                long id = server.pots.breaks.size() - i;
                rows.add(new Object[] {id, jar.time(), jar.fullName(), jar.bet(), jar.amount()});
            }
        }
        return GameServer.page(machine.code() + ".LIST_JAR_BREAK_LOG", in, 0, "", new GameServer.Column[] {
                new GameServer.Column(51, "ID", "#"), new GameServer.Column(7, "TIME", "Thời gian"),
                new GameServer.Column(6, "PLAYER", "Người chơi"), new GameServer.Column(8, "BET", "Mức cược"),
                new GameServer.Column(8, "AMOUNT", "Nổ hũ")}, rows);
    }

    /** In: Byte currency, then a list page. Out: the player's own spins at the game, newest first: time, bet per line, lines, stake, win. */
    private OutboundMessage history(Machine machine, Session session, InboundMessage in) throws GameServer.Refused {
        in.readByte();
        List<Object[]> rows = new ArrayList<>();
        for (Spin spin : histories.getOrDefault(machine.code() + session.account().id, List.of())) {
            long stake = (long) spin.bet() * spin.lines();
            rows.add(new Object[] {spin.id(), spin.time(), spin.bet(), spin.lines(), stake, spin.win()});
        }
        return GameServer.page(machine.code() + ".LIST_HISTORY", in, 0, "", new GameServer.Column[] {
                new GameServer.Column(51, "ID", "#"), new GameServer.Column(7, "TIME", "Thời gian"),
                new GameServer.Column(8, "BET", "Mức cược"), new GameServer.Column(1, "LINES", "Số dòng"),
                new GameServer.Column(8, "STAKE", "Tổng cược"), new GameServer.Column(8, "WIN", "Thắng")}, rows);
    }

    /** In: nothing. Out: String the rules of the game. */
    private OutboundMessage help(Machine machine) {
        OutboundMessage out = GameServer.ok(machine.code() + ".GET_HELP_CONTENT");
        out.writeString("Chọn mức cược cho mỗi dòng và các dòng cược (tối đa " + machine.lines().length
                + "), rồi bấm Quay. Một dòng thắng khi các biểu tượng trên dòng, tính từ cuộn bên trái, khớp một mục"
                + " của bảng thưởng: nhận mức cược nhân hệ số của mục đó. Mục Nổ hũ trả toàn bộ hũ của mức cược. Mỗi"
                + " lượt quay góp " + POT_SHARE + "% tổng cược vào hũ. Từ " + PROMOTION_HOUR + " giờ đến "
                + (PROMOTION_HOUR + 1) + " giờ mỗi ngày, tiền thắng các dòng được nhân " + PROMOTION_RATE + ".");
        return out;
    }
}
