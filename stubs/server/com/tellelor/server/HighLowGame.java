package com.tellelor.server;

import static com.tellelor.server.MiniGameArea.STAR;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Account;
import com.tellelor.server.GameServer.Refused;
import com.tellelor.server.GameServer.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the game server, not the real one: the high-low (type 0) and even-odd (type 1)
 * rounds of MiniGameArea, each run on the server's timer and pushed to every logged-in player:
 * HL_BET.START opens the bets for betSeconds; at the end the larger side gives back its latest
 * bets' excess so both sides are equal (HL_BET.COMMITTED, refunds paid); one second later three
 * dice are drawn (HL_BET.DICE); diceSeconds later the winning side's committed stakes are paid
 * with the win rate (HL_BET.RESULT); restSeconds later the next round starts. Bets and payments go
 * through the accounts' star balances with BALANCE_CHANGED.
 */
class HighLowGame {
    static final byte BET = 1, COMMIT = 2, DICE = 3, RESULT = 4;
    static final int MINIMUM_BET = 500;
    /** What a winning stake earns on top of itself, in thousandths. */
    static final short WIN_RATE = 950;
    /** The finished rounds kept per type, as many as HL_BET.LIST_STATS asks for. */
    static final int KEPT = 120;
    static final String[][] SIDES = {{"Tài", "Xỉu"}, {"Chẵn", "Lẻ"}};

    /** One bet: side 0 is high or even, 1 low or odd; refund is what COMMIT gave back of it. */
    static class Bet {
        final long id;
        final long time = System.currentTimeMillis();
        final Account account;
        final byte side;
        final long amount;
        long refund;

        Bet(long id, Account account, byte side, long amount) {
            this.id = id;
            this.account = account;
            this.side = side;
            this.amount = amount;
        }
    }

    /** One round of a type. */
    static class Round {
        final byte type;
        final long id;
        final long time = System.currentTimeMillis();
        final List<Bet> bets = new ArrayList<>();
        /** What each winner got back at RESULT. */
        final Map<Account, Long> payouts = new HashMap<>();
        byte phase;
        long phaseEnd;
        byte[] dice;

        Round(byte type, long id) {
            this.type = type;
            this.id = id;
        }

        String code() {
            return String.valueOf(id);
        }

        byte total() {
            return (byte) (dice[0] + dice[1] + dice[2]);
        }

        /** High from 11, low to 10; or even, odd. */
        byte winner() {
            return (byte) (type == 0 ? (total() >= 11 ? 0 : 1) : total() % 2);
        }

        /** The side's stakes (or refunds), of one account or, when it is null, of all. */
        long sum(int side, Account account, boolean refund) {
            long sum = 0;
            for (Bet bet : bets) {
                if (bet.side == side && (account == null || bet.account == account)) {
                    sum += refund ? bet.refund : bet.amount;
                }
            }
            return sum;
        }

        Set<Account> players(int side) {
            Set<Account> players = new LinkedHashSet<>();
            for (Bet bet : bets) {
                if (bet.side == side) {
                    players.add(bet.account);
                }
            }
            return players;
        }
    }

    private final GameServer server;
    private final int betSeconds, diceSeconds, restSeconds;
    private final Round[] rounds = new Round[2];
    /** Oldest first. */
    private final List<List<Round>> finished = List.of(new ArrayList<>(), new ArrayList<>());
    /** What each account has won (its payouts less their stakes), by type. */
    private final List<Map<Account, Long>> winnings = List.of(new HashMap<>(), new HashMap<>());
    private long lastSession, lastBet;

    HighLowGame(GameServer server, int betSeconds, int diceSeconds, int restSeconds) {
        this.server = server;
        this.betSeconds = betSeconds;
        this.diceSeconds = diceSeconds;
        this.restSeconds = restSeconds;
        server.commands.put("HL_BET.GET_DATA", this::data);
        server.commands.put("HL_BET.BET", this::bet);
        server.commands.put("HL_BET.GET_REMAIN_DURATION", this::remainDuration);
        server.commands.put("HL_BET.GET_HELP_CONTENT", this::help);
        server.commands.put("HL_BET.LIST_RANK", this::rank);
        server.commands.put("HL_BET.LIST_HISTORY", this::history);
        server.commands.put("HL_BET.LIST_STATS", this::stats);
        server.commands.put("HL_BET.GET_SESSION_DATA", this::sessionData);
        server.commands.put("HL_BET.LIST_SESSION_DETAIL", this::sessionDetail);
        for (byte type = 0; type < 2; type++) {
            start(type);
        }
    }

    private static OutboundMessage push(String code, Round round) {
        OutboundMessage out = new OutboundMessage(code);
        out.writeByte(round.type);
        out.writeByte(STAR);
        return out;
    }

    private void phase(Round round, byte phase, int seconds, Runnable next) {
        round.phase = phase;
        round.phaseEnd = System.currentTimeMillis() + seconds * 1000L;
        server.schedule(next, seconds * 1000L);
    }

    /** START: Byte type, Byte currency, Byte betSeconds, Long session id, Ascii session code, Short win rate. */
    private void start(byte type) {
        Round round = new Round(type, ++lastSession);
        rounds[type] = round;
        phase(round, BET, betSeconds, () -> commit(round));
        OutboundMessage out = push("HL_BET.START", round);
        out.writeByte((byte) betSeconds);
        out.writeLong(round.id);
        out.writeAscii(round.code());
        out.writeShort(WIN_RATE);
        server.push(null, out);
    }

    /** COMMITTED to each player: Byte type, Byte currency, Byte 2, per side Long own committed stake, Long own refund. */
    private void commit(Round round) {
        phase(round, COMMIT, 1, () -> dice(round));
        long excess = round.sum(0, null, false) - round.sum(1, null, false);
        int larger = excess > 0 ? 0 : 1;
        excess = Math.abs(excess);
        Set<Account> refunded = new LinkedHashSet<>();
        for (int i = round.bets.size() - 1; i >= 0 && excess > 0; i--) {
            Bet bet = round.bets.get(i);
            if (bet.side == larger) {
                bet.refund = Math.min(bet.amount, excess);
                excess -= bet.refund;
                server.credit(bet.account, 1, bet.refund, name(round) + ": trả lại cược");
                refunded.add(bet.account);
            }
        }
        for (Account account : MiniGameArea.players(server)) {
            OutboundMessage out = push("HL_BET.COMMITTED", round);
            out.writeByte((byte) 2);
            for (int side = 0; side < 2; side++) {
                out.writeLong(round.sum(side, account, false) - round.sum(side, account, true));
                out.writeLong(round.sum(side, account, true));
            }
            server.push(account, out);
        }
        refunded.forEach(server::balanceChanged);
    }

    /** DICE: Byte type, Byte currency, Byte 0, Byte 3, 3 x Byte die, Long session id, Ascii session code, Byte seconds to RESULT. */
    private void dice(Round round) {
        phase(round, DICE, diceSeconds, () -> result(round));
        round.dice = new byte[3];
        for (int i = 0; i < 3; i++) {
            round.dice[i] = (byte) (1 + server.random.nextInt(6));
        }
        OutboundMessage out = push("HL_BET.DICE", round);
        out.writeByte((byte) 0);
        out.writeByte((byte) 3);
        out.write(round.dice);
        out.writeLong(round.id);
        out.writeAscii(round.code());
        out.writeByte((byte) diceSeconds);
        server.push(null, out);
    }

    /** RESULT: Byte type, Byte currency, Byte seconds to the next START; the winners are paid. */
    private void result(Round round) {
        phase(round, RESULT, restSeconds, () -> start(round.type));
        byte winner = round.winner();
        for (Account account : round.players(winner)) {
            long committed = round.sum(winner, account, false) - round.sum(winner, account, true);
            long payout = committed + committed * WIN_RATE / 1000;
            server.credit(account, 1, payout, name(round) + ": thắng cược");
            round.payouts.put(account, payout);
            winnings.get(round.type).merge(account, payout - committed, Long::sum);
            server.balanceChanged(account);
        }
        List<Round> kept = finished.get(round.type);
        kept.add(round);
        if (kept.size() > KEPT) {
            kept.remove(0);
        }
        OutboundMessage out = push("HL_BET.RESULT", round);
        out.writeByte((byte) restSeconds);
        server.push(null, out);
    }

    private static byte seconds(Round round) {
        return (byte) Math.max(0, Math.min(127, (round.phaseEnd - System.currentTimeMillis() + 999) / 1000));
    }

    /** The game's name in the account history. */
    private static String name(Round round) {
        return round.type == 0 ? "Tài Xỉu" : "Chẵn Lẻ";
    }

    private static byte type(InboundMessage in) throws Refused {
        byte type = in.readByte();
        if (type != 0 && type != 1) {
            throw new Refused("Trò chơi không tồn tại");
        }
        return type;
    }

    private Round finished(byte type, String code) throws Refused {
        for (Round round : finished.get(type)) {
            if (round.code().equals(code)) {
                return round;
            }
        }
        throw new Refused("Không tìm thấy phiên #" + code);
    }

    /**
     * In: Byte type, Byte currency. Out: Byte phase, Byte winner (-1 before the dice), Byte seconds
     * left in the phase, Int minimum bet, Byte 2, per side (Long total, Long own committed stake,
     * Long own refund, Int players), Byte n, n x (Long id, Ascii code, Byte dice total) of the last
     * finished rounds, 3 x Byte the dice (this round's once drawn, else the last round's), Long
     * session id, Ascii session code, Short win rate.
     */
    private OutboundMessage data(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        byte type = type(in);
        Round round = rounds[type];
        List<Round> kept = finished.get(type);
        OutboundMessage out = GameServer.ok("HL_BET.GET_DATA");
        out.writeByte(round.phase);
        out.writeByte(round.dice == null ? (byte) -1 : round.winner());
        out.writeByte(seconds(round));
        out.writeInt(MINIMUM_BET);
        out.writeByte((byte) 2);
        for (int side = 0; side < 2; side++) {
            out.writeLong(round.sum(side, null, false) - round.sum(side, null, true));
            out.writeLong(round.sum(side, account, false) - round.sum(side, account, true));
            out.writeLong(round.sum(side, account, true));
            out.writeInt(round.players(side).size());
        }
        List<Round> recent = kept.subList(Math.max(0, kept.size() - 15), kept.size());
        out.writeByte((byte) recent.size());
        for (Round old : recent) {
            out.writeLong(old.id);
            out.writeAscii(old.code());
            out.writeByte(old.total());
        }
        byte[] dice = round.dice != null ? round.dice : kept.isEmpty() ? new byte[] {1, 1, 1} : kept.get(kept.size() - 1).dice;
        out.write(dice);
        out.writeLong(round.id);
        out.writeAscii(round.code());
        out.writeShort(WIN_RATE);
        return out;
    }

    /**
     * In: Byte type, Byte currency, Byte side (0 high or even, 1 low or odd), Long amount. Out:
     * nothing; the stake is taken, CREATED goes to every player (Byte type, Byte currency, Long
     * player id, Byte side, Long this bet's amount, Long the side's total, Int the side's players)
     * and BALANCE_CHANGED to the bettor.
     */
    private OutboundMessage bet(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        Round round = rounds[type(in)];
        in.readByte();
        byte side = in.readByte();
        long amount = in.readLong();
        if (round.phase != BET) {
            throw new Refused("Đã hết thời gian đặt cược");
        }
        if (side != 0 && side != 1) {
            throw new Refused("Cửa cược không hợp lệ");
        }
        if (amount < MINIMUM_BET) {
            throw new Refused("Mức cược tối thiểu là " + MiniGameArea.money(MINIMUM_BET) + " Sao");
        }
        if (round.sum(1 - side, account, false) > 0) {
            throw new Refused("Mỗi phiên chỉ được đặt một cửa");
        }
        if (account.starBalance - account.starHoldBalance < amount) {
            throw new Refused("Bạn không đủ Sao để đặt cược", (byte) 17);
        }
        server.credit(account, 1, -amount, name(round) + ": đặt cược");
        round.bets.add(new Bet(++lastBet, account, side, amount));
        OutboundMessage out = push("HL_BET.CREATED", round);
        out.writeLong(account.id);
        out.writeByte(side);
        out.writeLong(amount);
        out.writeLong(round.sum(side, null, false));
        out.writeInt(round.players(side).size());
        server.push(null, out);
        server.balanceChanged(account);
        return GameServer.ok("HL_BET.BET");
    }

    /** In: nothing. Out: Byte seconds left to bet in the high-low round, 0 outside its bets. */
    private OutboundMessage remainDuration(Session session, InboundMessage in) {
        OutboundMessage out = GameServer.ok("HL_BET.GET_REMAIN_DURATION");
        out.writeByte(rounds[0].phase == BET ? seconds(rounds[0]) : 0);
        return out;
    }

    /** In: Byte type. Out: String the rules. */
    private OutboundMessage help(Session session, InboundMessage in) throws Exception {
        byte type = type(in);
        String[] sides = SIDES[type];
        OutboundMessage out = GameServer.ok("HL_BET.GET_HELP_CONTENT");
        out.writeString("Mỗi phiên có " + betSeconds + " giây đặt cược vào cửa " + sides[0] + " hoặc " + sides[1]
                + ", tối thiểu " + MiniGameArea.money(MINIMUM_BET) + " Sao, mỗi phiên một cửa. Hết giờ, cửa nhiều tiền hơn được hoàn"
                + " phần dư của những cược sau cùng để hai cửa bằng nhau. Ba xúc xắc được gieo: "
                + (type == 0 ? "tổng từ 11 đến 18 là Tài, từ 3 đến 10 là Xỉu." : "tổng chẵn là Chẵn, tổng lẻ là Lẻ.")
                + " Cửa thắng nhận lại tiền cược cộng " + WIN_RATE / 10 + "%.");
        return out;
    }

    /** In: Byte type, Byte currency, then a list page. Out: the players by what they won, one page. */
    private OutboundMessage rank(Session session, InboundMessage in) throws Exception {
        byte type = type(in);
        in.readByte();
        List<Map.Entry<Account, Long>> ranked = new ArrayList<>(winnings.get(type).entrySet());
        ranked.sort(Map.Entry.<Account, Long>comparingByValue().reversed());
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<Account, Long> entry : ranked) {
            rows.add(new Object[] {entry.getKey().fullName, entry.getValue()});
        }
        return GameServer.page("HL_BET.LIST_RANK", in, -1, "Hạng", new Column[] {
                new Column(6, "PLAYER", "Người chơi"), new Column(8, "WIN_AMOUNT", "Thắng")}, rows);
    }

    /** In: Byte type, Byte currency, then a list page. Out: the account's finished rounds, newest first. */
    private OutboundMessage history(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        byte type = type(in);
        in.readByte();
        List<Object[]> rows = new ArrayList<>();
        List<Round> kept = finished.get(type);
        for (int i = kept.size() - 1; i >= 0; i--) {
            Round round = kept.get(i);
            for (int side = 0; side < 2; side++) {
                if (round.sum(side, account, false) > 0) {
                    rows.add(new Object[] {round.id, round.time, SIDES[type][side], round.sum(side, account, false),
                            round.sum(side, account, true), round.payouts.getOrDefault(account, 0L)});
                }
            }
        }
        return GameServer.page("HL_BET.LIST_HISTORY", in, 0, "", new Column[] {
                new Column(4, "SESSION", "Phiên"), new Column(7, "TIME", "Thời gian"), new Column(6, "SIDE", "Cửa"),
                new Column(8, "BET", "Đặt"), new Column(8, "REFUND", "Hoàn"), new Column(8, "WIN_AMOUNT", "Nhận")}, rows);
    }

    /** In: Byte type, Byte currency, Byte n. Out: Byte k, k x (Long id, Ascii code, Byte total, 3 x Byte die), the last n finished rounds, oldest first. */
    private OutboundMessage stats(Session session, InboundMessage in) throws Exception {
        byte type = type(in);
        in.readByte();
        List<Round> kept = finished.get(type);
        List<Round> last = kept.subList(Math.max(0, kept.size() - in.readByte()), kept.size());
        OutboundMessage out = GameServer.ok("HL_BET.LIST_STATS");
        out.writeByte((byte) last.size());
        for (Round round : last) {
            out.writeLong(round.id);
            out.writeAscii(round.code());
            out.writeByte(round.total());
            out.write(round.dice);
        }
        return out;
    }

    /**
     * In: Byte type, Byte currency, Ascii session code. Out: Long the round's start, 3 x Byte
     * die, then high (or even) and low (or odd): Long stakes, Long refunds, Int players, Int bets.
     */
    private OutboundMessage sessionData(Session session, InboundMessage in) throws Exception {
        byte type = type(in);
        in.readByte();
        Round round = finished(type, in.readAscii());
        OutboundMessage out = GameServer.ok("HL_BET.GET_SESSION_DATA");
        out.writeLong(round.time);
        out.write(round.dice);
        for (int side = 0; side < 2; side++) {
            out.writeLong(round.sum(side, null, false));
            out.writeLong(round.sum(side, null, true));
            out.writeInt(round.players(side).size());
            int count = 0;
            for (Bet bet : round.bets) {
                count += bet.side == side ? 1 : 0;
            }
            out.writeInt(count);
        }
        return out;
    }

    /**
     * In: Byte type, Byte currency, Ascii session code, Byte list (1 the high or even side, 0 the
     * low or odd one), then a list page. Out: that side's bets in the order they came.
     */
    private OutboundMessage sessionDetail(Session session, InboundMessage in) throws Exception {
        byte type = type(in);
        in.readByte();
        Round round = finished(type, in.readAscii());
        int side = in.readByte() == 1 ? 0 : 1;
        List<Object[]> rows = new ArrayList<>();
        for (Bet bet : round.bets) {
            if (bet.side == side) {
                rows.add(new Object[] {bet.id, bet.time, bet.account.fullName, bet.amount, bet.refund});
            }
        }
        return GameServer.page("HL_BET.LIST_SESSION_DETAIL", in, 0, "", new Column[] {
                new Column(51, "ID", "ID"), new Column(7, "CREATED", "TG"), new Column(6, "PLAYER", "Tên"),
                new Column(8, "BET", "Đặt"), new Column(8, "REFUND", "Hoàn")}, rows);
    }
}
