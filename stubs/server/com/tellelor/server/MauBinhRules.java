package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.server.GameServer.Refused;
import com.tellelor.server.TableArea.Seat;
import com.tellelor.server.TableArea.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stand-in for the game server's mau binh, not the real one: 13 cards each, and all players at
 * once set theirs in three rows, the front of 3 cards, the middle and the back of 5 (FINISH sends
 * the 13 in that order); the back must be no weaker than the middle, the middle no weaker than the
 * front, or the hand is foul. Rows rank as poker hands (the front only as high card, a pair or
 * three of a kind). Each two players compare row by row, and each row won takes a stake from the
 * other, as far as its balance goes; a foul hand loses all three rows to a hand that is not. The
 * hands show, and the most earned is graded 1. Seat line 0 is the hand, in its rows' order.
 */
final class MauBinhRules extends TableRules {
    static final byte ARRANGE = 4;
    static final State[] STATES = {new State(ARRANGE, "arrange", new Command(1, "FINISH", "Xếp xong", true, false))};
    static final String HELP = "Mậu binh\n"
            + "Mỗi người nhận 13 lá và cùng lúc xếp thành ba chi: chi cuối 3 lá, chi giữa và chi đầu 5 lá. "
            + "Chi đầu phải mạnh hơn hoặc bằng chi giữa, chi giữa mạnh hơn hoặc bằng chi cuối; xếp sai là binh lủng.\n"
            + "Mỗi chi so như bài poker (chi 3 lá chỉ có mậu thầu, đôi và sám cô). "
            + "So từng chi với từng người: thắng một chi được một mức cược; binh lủng thua cả ba chi.";

    /** The seats that have set their rows. */
    private final Set<Seat> done = new HashSet<>();

    MauBinhRules(TableArea area, Table table) {
        super(area, table);
    }

    /** Each seat gets 13 cards, lowest first; then all seats play at once (null). */
    @Override
    Seat deal() {
        List<Byte> deck = deck();
        for (Seat seat : table.seats) {
            if (seat.inHand) {
                give(seat, deck, 13);
                hand(seat).sort(Comparator.comparingInt(card -> (rank(card) + 11) % 13 * 4 + suit(card)));
            }
        }
        return null;
    }

    @Override
    byte firstState() {
        return ARRANGE;
    }

    /** FINISH {Byte 13, 13 x Byte card}: the hand in its rows' order. */
    @Override
    void play(Seat seat, String code, InboundMessage in) throws Refused {
        if (done.contains(seat)) {
            throw new Refused("Bạn đã xếp xong");
        }
        List<Byte> rows = cards(in, seat);
        if (rows.size() != 13) {
            throw new Refused("Hãy xếp đủ 13 lá");
        }
        finish(seat, rows);
    }

    /** A bot, or a player whose time ran out, puts its best five at the back and the best five left in the middle. */
    @Override
    void auto(Seat seat) {
        if (done.contains(seat)) {
            return;
        }
        List<Byte> rest = new ArrayList<>(hand(seat));
        List<Byte> back = PokerRules.best(rest, 5);
        rest.removeAll(back);
        List<Byte> middle = PokerRules.best(rest, 5);
        rest.removeAll(middle);
        rest.addAll(middle);
        rest.addAll(back);
        finish(seat, rest);
    }

    /** The seat's rows are set and its client waits; once every seat's are, the hand is scored. */
    private void finish(Seat seat, List<Byte> rows) {
        hand(seat).clear();
        hand(seat).addAll(rows);
        done.add(seat);
        area.enter(seat, TableArea.WAIT);
        for (Seat other : table.seats) {
            if (other.inHand && !done.contains(other)) {
                return;
            }
        }
        int seats = table.seats.length;
        long[][] value = new long[seats][];
        boolean[] foul = new boolean[seats];
        long[] left = new long[seats], earned = new long[seats];
        for (Seat other : done) {
            List<Byte> hand = hand(other);
            value[other.id] = new long[] {PokerRules.value(hand.subList(0, 3)), PokerRules.value(hand.subList(3, 8)),
                    PokerRules.value(hand.subList(8, 13))};
            foul[other.id] = value[other.id][0] > value[other.id][1] || value[other.id][1] > value[other.id][2];
            left[other.id] = area.stars(other.player);
        }
        for (Seat a : done) {
            for (Seat b : done) {
                // Rows a wins less rows b wins.
                int won = foul[a.id] == foul[b.id] ? 0 : foul[a.id] ? -3 : 3;
                for (int row = 0; row < 3 && !foul[a.id] && !foul[b.id]; row++) {
                    won += Long.signum(value[a.id][row] - value[b.id][row]);
                }
                if (a.id < b.id && won != 0) {
                    Seat loser = won < 0 ? a : b;
                    long pay = Math.min((long) Math.abs(won) * table.stakeAmount(), left[loser.id]);
                    left[loser.id] -= pay;
                    earned[loser.id] -= pay;
                    earned[(loser == a ? b : a).id] += pay;
                }
            }
        }
        byte[] grade = new byte[seats];
        for (Seat a : done) {
            grade[a.id] = 1;
            for (Seat b : done) {
                grade[a.id] += earned[b.id] > earned[a.id] ? 1 : 0;
            }
        }
        area.gameOver(table, grade, earned);
    }
}
