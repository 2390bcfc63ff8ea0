package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Refused;
import com.tellelor.server.TableArea.Seat;
import com.tellelor.server.TableArea.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stand-in for the game server's tien len, not the real one: 13 cards each, the holder of the
 * lowest card leads; a play is one card, a pair, a triple, four of a kind or a run of three or more
 * without a 2, and beats the table's play of the same kind and size with a higher top card; a
 * player who passes sits out the round, and the last to play leads the next. The first to empty
 * the hand wins; every other player pays the stake, twice if they never played a card ("freeze").
 * Seat line 0 is the hand, centre line 1 the play to beat.
 */
final class TienLenRules extends TableRules {
    static final byte PLAY = 4, LEAD = 5;
    static final State[] STATES = {
            new State(PLAY, "play", new Command(1, "PASS_TURN", "Bỏ lượt", false, false),
                    new Command(2, "FIRE_CARD", "Đánh", true, false)),
            new State(LEAD, "lead", new Command(2, "FIRE_CARD", "Đánh", true, false))};
    static final String HELP = "Tiến lên miền Nam\n"
            + "Mỗi người nhận 13 lá. Người có lá nhỏ nhất đánh trước. Thứ tự từ nhỏ đến lớn: 3, 4, ..., K, A, 2; "
            + "cùng số thì Bích < Chuồn < Rô < Cơ.\n"
            + "Được đánh một lá, đôi, sám (ba lá), tứ quý hoặc sảnh từ ba lá liên tiếp (không có 2). "
            + "Muốn chặn phải đánh cùng loại, cùng số lá và lá cao nhất lớn hơn.\n"
            + "Bỏ lượt thì không được đánh tiếp trong vòng đó; khi mọi người đều bỏ, người đánh sau cùng được đi vòng mới.\n"
            + "Ai hết bài trước thắng; mỗi người còn lại trả một mức cược, chưa đánh lá nào (cóng) trả gấp đôi.";

    /** The play to beat, who made it, who passed in this round and who has played in this hand. */
    private List<Byte> trick = new ArrayList<>();
    private Seat last;
    private final Set<Seat> passed = new HashSet<>();
    private final Set<Seat> played = new HashSet<>();

    TienLenRules(TableArea area, Table table) {
        super(area, table);
    }

    /** Tien len order of a card: 3 of spades lowest, 2 of hearts highest. */
    static int value(byte card) {
        return ((rank(card) + 10) % 13) * 4 + suit(card);
    }

    @Override
    Seat deal() {
        List<Byte> deck = deck();
        Seat first = null;
        for (Seat seat : table.seats) {
            if (seat.inHand) {
                give(seat, deck, 13);
                List<Byte> hand = hand(seat);
                hand.sort(Comparator.comparingInt(TienLenRules::value));
                if (first == null || value(hand.get(0)) < value(hand(first).get(0))) {
                    first = seat;
                }
            }
        }
        return first;
    }

    @Override
    byte firstState() {
        return LEAD;
    }

    @Override
    void play(Seat seat, String code, InboundMessage in) throws Refused {
        if (code.equals("PASS_TURN")) {
            passed.add(seat);
            next(seat);
        } else {
            fire(seat, cards(in, seat));
        }
    }

    @Override
    void auto(Seat seat) throws Refused {
        List<Byte> hand = hand(seat);
        if (trick.isEmpty()) {
            fire(seat, new ArrayList<>(hand.subList(0, 1)));
            return;
        }
        for (byte card : hand) {
            if (beats(List.of(card))) {
                fire(seat, new ArrayList<>(List.of(card)));
                return;
            }
        }
        passed.add(seat);
        next(seat);
    }

    /**
     * The kind of a play: its size for cards of one rank, 10 + its size for a run, -1 for
     * anything else.
     */
    private static int kind(List<Byte> cards) {
        List<Integer> orders = new ArrayList<>();
        for (byte card : cards) {
            orders.add(value(card) / 4);
        }
        Collections.sort(orders);
        if (orders.get(0).equals(orders.get(orders.size() - 1))) {
            return orders.size() <= 4 ? orders.size() : -1;
        }
        for (int i = 1; i < orders.size(); i++) {
            if (orders.get(i) != orders.get(i - 1) + 1) {
                return -1;
            }
        }
        return orders.size() >= 3 && orders.get(orders.size() - 1) < 12 ? 10 + orders.size() : -1;
    }

    private static int top(List<Byte> cards) {
        int top = -1;
        for (byte card : cards) {
            top = Math.max(top, value(card));
        }
        return top;
    }

    private boolean beats(List<Byte> cards) {
        int kind = kind(cards);
        return kind > 0 && (trick.isEmpty() || kind == kind(trick) && top(cards) > top(trick));
    }

    private void fire(Seat seat, List<Byte> cards) throws Refused {
        if (!beats(cards)) {
            throw new Refused("Bài đánh ra không chặn được bài trên bàn");
        }
        hand(seat).removeAll(cards);
        cards.sort(Comparator.comparingInt(TienLenRules::value));
        trick = cards;
        last = seat;
        played.add(seat);
        line(-1, 1).clear();
        line(-1, 1).addAll(cards);
        area.board(table, TableArea.key(seat.id, 0), TableArea.key(-1, 1));
        if (hand(seat).isEmpty()) {
            end(seat);
        } else {
            next(seat);
        }
    }

    /** The next seat that has not passed plays on; back at the last to play, a new round starts. */
    private void next(Seat from) {
        Seat seat = from;
        do {
            seat = area.next(table, seat);
        } while (passed.contains(seat) && seat != last);
        if (seat == last) {
            trick = new ArrayList<>();
            passed.clear();
            line(-1, 1).clear();
            area.board(table, TableArea.key(-1, 1));
            area.turn(table, seat, LEAD);
        } else {
            area.turn(table, seat, PLAY);
        }
    }

    private void end(Seat winner) {
        byte[] grade = new byte[table.seats.length];
        int[] units = new int[table.seats.length];
        List<Seat> losers = new ArrayList<>();
        for (Seat seat : table.seats) {
            if (seat.inHand && seat != winner) {
                losers.add(seat);
                units[seat.id] = played.contains(seat) ? 1 : 2;
                if (!played.contains(seat)) {
                    OutboundMessage attr = new OutboundMessage("SET_PLAYER_ATTR");
                    attr.writeByte(seat.id);
                    attr.writeAscii("freeze");
                    attr.writeString("");
                    attr.writeByte((byte) 0);
                    area.toAll(table, attr);
                }
            }
        }
        losers.sort(Comparator.comparingInt(seat -> hand(seat).size()));
        grade[winner.id] = 1;
        for (int i = 0; i < losers.size(); i++) {
            grade[losers.get(i).id] = (byte) (i + 2);
        }
        area.gameOver(table, grade, settle(grade, units));
    }
}
