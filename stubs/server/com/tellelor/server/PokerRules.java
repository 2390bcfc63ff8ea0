package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Refused;
import com.tellelor.server.TableArea.Seat;
import com.tellelor.server.TableArea.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for the game server's poker (Texas hold'em), not the real one: the seats play from
 * the stacks they brought to the table. The two seats after a dealer drawn by lot put in half a
 * stake and a stake (the blinds) and each seat gets two cards; betting goes round the table before
 * the flop, after the flop (three cards in the centre), after the turn and after the river (one
 * card each). A seat folds, checks, calls, raises by a stake or more, or goes all in; a round ends
 * when every seat that can still bet has acted and matched the highest bet. When one seat is left
 * it takes the pot; else the hands show, each seat's best five of its seven cards is named, and the
 * best hand takes the pot, an all-in seat only as far as its own bet goes (ties share). Grades: 11
 * won, 10 even, 12 lost. Seat line 0 is the two cards, centre line 1 the community cards.
 */
final class PokerRules extends TableRules {
    static final byte CHECK = 4, CALL = 5;
    static final State[] STATES = {
            new State(CHECK, "actCheck", new Command(1, "FOLD", "Bỏ bài", false, false),
                    new Command(2, "CHECK", "Xem", false, false), new Command(3, "RAISE", "Tố", true, false),
                    new Command(4, "ALL_IN", "Tất tay", false, false)),
            new State(CALL, "actCall", new Command(1, "FOLD", "Bỏ bài", false, false),
                    new Command(2, "CALL", "Theo", false, false), new Command(3, "RAISE", "Tố", true, false),
                    new Command(4, "ALL_IN", "Tất tay", false, false))};
    static final String HELP = "Poker\n"
            + "Mỗi người mang một số Sao vào bàn và chơi bằng số đó. Hai người sau nhà cái đặt trước nửa mức cược và một mức cược.\n"
            + "Mỗi người nhận 2 lá. Có bốn vòng cược: trước khi lật bài, sau khi lật 3 lá chung, sau lá thứ tư và sau lá thứ năm.\n"
            + "Đến lượt, có thể bỏ bài, xem (khi không phải theo), theo, tố thêm ít nhất một mức cược hoặc tất tay.\n"
            + "Cuối ván, ai có bộ 5 lá mạnh nhất từ 2 lá riêng và 5 lá chung thắng tiền cược. Thứ tự từ thấp đến cao: "
            + "mậu thầu, đôi, thú, sám cô, sảnh, thùng, cù lũ, tứ quý, thùng phá sảnh.";
    /** Hand names by category, weakest first. */
    static final String[] HANDS = {"Mậu thầu", "Đôi", "Thú", "Sám cô", "Sảnh", "Thùng", "Cù lũ", "Tứ quý", "Thùng phá sảnh"};
    /** A hand's value is its category, then five ranks, in base 15. */
    private static final long CATEGORY = 15 * 15 * 15 * 15 * 15;

    /** This round's bets and the whole hand's, by seat. */
    private final long[] bet, paid;
    private final boolean[] folded, acted;
    private long highest;
    private int round;
    private Seat dealer;
    private List<Byte> deck;

    PokerRules(TableArea area, Table table) {
        super(area, table);
        int seats = table.seats.length;
        bet = new long[seats];
        paid = new long[seats];
        folded = new boolean[seats];
        acted = new boolean[seats];
    }

    @Override
    Seat deal() {
        deck = deck();
        List<Seat> playing = new ArrayList<>();
        for (Seat seat : table.seats) {
            if (seat.inHand) {
                playing.add(seat);
                give(seat, deck, 2);
                attr(seat.id, "band", "", 0);
            }
        }
        line(-1, 1);
        attr(-1, "pot", "0", 0);
        dealer = playing.get(area.server.random.nextInt(playing.size()));
        Seat small = area.next(table, dealer), big = area.next(table, small);
        put(small, table.stakeAmount() / 2);
        put(big, table.stakeAmount());
        return area.next(table, big);
    }

    @Override
    byte firstState() {
        return CALL;
    }

    /** FOLD, CHECK, CALL, RAISE {Long amount over the call} or ALL_IN. */
    @Override
    void play(Seat seat, String code, InboundMessage in) throws Refused {
        long call = highest - bet[seat.id];
        long raise = code.equals("RAISE") ? in.readLong() : 0;
        if (code.equals("RAISE") && raise < table.stakeAmount()) {
            throw new Refused("Phải tố thêm ít nhất " + table.stakeAmount());
        }
        act(seat, code.equals("FOLD") ? -1 : code.equals("ALL_IN") ? left(seat) : Math.min(call + raise, left(seat)));
    }

    /**
     * A player whose time ran out checks or folds. A bot calls with a pair or better, or when the
     * call is four stakes or less, and folds otherwise; after the flop it opens the betting with a
     * stake when it holds three of a kind or better.
     */
    @Override
    void auto(Seat seat) {
        long call = highest - bet[seat.id];
        List<Byte> cards = new ArrayList<>(hand(seat));
        cards.addAll(line(-1, 1));
        long category = value(best(cards, Math.min(5, cards.size()))) / CATEGORY;
        if (seat.player.account != null) {
            act(seat, call == 0 ? 0 : -1);
        } else if (call == 0) {
            act(seat, category >= 3 && highest == 0 ? Math.min(table.stakeAmount(), left(seat)) : 0);
        } else {
            act(seat, category >= 1 || call <= 4L * table.stakeAmount() ? Math.min(call, left(seat)) : -1);
        }
    }

    /** What the seat has left to bet: its stack less what it put in this hand. */
    private long left(Seat seat) {
        return area.stars(seat.player) - paid[seat.id];
    }

    /** The seat puts in this much more (-1: it folds, its cards go to the centre) and the turn moves on. */
    private void act(Seat seat, long amount) {
        if (amount < 0) {
            folded[seat.id] = true;
            hand(seat).clear();
            attr(seat.id, "fold", "", 0);
        } else if (amount > 0) {
            put(seat, amount);
        }
        acted[seat.id] = true;
        next(seat);
    }

    /** A bet: SET_PLAYER_ATTR {slot, "bet", the seat's bet this round}; one above the highest opens the round again. */
    private void put(Seat seat, long amount) {
        bet[seat.id] += amount;
        paid[seat.id] += amount;
        if (bet[seat.id] > highest) {
            highest = bet[seat.id];
            Arrays.fill(acted, false);
        }
        attr(seat.id, "bet", String.valueOf(bet[seat.id]), 0);
    }

    /**
     * The next seat after this one that can still bet and has to act gets the turn; when none has,
     * the next round starts. One seat left ends the hand.
     */
    private void next(Seat from) {
        int live = 0, betting = 0;
        for (Seat seat : table.seats) {
            live += seat.inHand && !folded[seat.id] ? 1 : 0;
            betting += seat.inHand && !folded[seat.id] && left(seat) > 0 ? 1 : 0;
        }
        if (live == 1) {
            collect();
            end();
            return;
        }
        Seat seat = from;
        for (int i = 0; i < table.seats.length; i++) {
            seat = area.next(table, seat);
            // A seat alone able to bet only matches the others' bets.
            if (!folded[seat.id] && left(seat) > 0 && (bet[seat.id] < highest || !acted[seat.id] && betting > 1)) {
                area.turn(table, seat, bet[seat.id] < highest ? CALL : CHECK);
                return;
            }
        }
        collect();
        if (++round == 4) {
            end();
            return;
        }
        int cards = round == 1 ? 3 : 1;
        line(-1, 1).addAll(deck.subList(0, cards));
        deck.subList(0, cards).clear();
        area.board(table, TableArea.key(-1, 1));
        next(dealer);
    }

    /** The round's bets go to the pot: SET_PLAYER_ATTR {slot, "bet", "0", 4} each, then {-1, "pot", total}. */
    private void collect() {
        long pot = 0;
        for (Seat seat : table.seats) {
            if (bet[seat.id] > 0) {
                attr(seat.id, "bet", "0", 4);
            }
            pot += paid[seat.id];
        }
        attr(-1, "pot", String.valueOf(pot), 0);
        Arrays.fill(bet, 0);
        Arrays.fill(acted, false);
        highest = 0;
    }

    /**
     * The hands left show with their names, and the pot is shared out in layers: each layer is
     * what every seat put in up to the smallest bet of the hands still in it, and goes to the best
     * of those hands.
     */
    private void end() {
        long[] value = new long[table.seats.length], won = new long[table.seats.length], rest = paid.clone();
        List<Seat> live = new ArrayList<>();
        for (Seat seat : table.seats) {
            if (seat.inHand && !folded[seat.id]) {
                live.add(seat);
                List<Byte> cards = new ArrayList<>(hand(seat));
                cards.addAll(line(-1, 1));
                value[seat.id] = value(best(cards, Math.min(5, cards.size())));
            }
        }
        for (Seat seat : live) {
            if (live.size() > 1) {
                attr(seat.id, "band", HANDS[(int) (value[seat.id] / CATEGORY)], 0);
            }
        }
        while (Arrays.stream(rest).sum() > 0) {
            List<Seat> in = new ArrayList<>();
            for (Seat seat : live) {
                if (rest[seat.id] > 0) {
                    in.add(seat);
                }
            }
            in = in.isEmpty() ? live : in;
            long level = Long.MAX_VALUE, layer = 0, top = -1;
            for (Seat seat : in) {
                level = Math.min(level, rest[seat.id] > 0 ? rest[seat.id] : Long.MAX_VALUE);
                top = Math.max(top, value[seat.id]);
            }
            for (int i = 0; i < rest.length; i++) {
                long part = Math.min(rest[i], level);
                layer += part;
                rest[i] -= part;
            }
            List<Seat> winners = new ArrayList<>();
            for (Seat seat : in) {
                if (value[seat.id] == top) {
                    winners.add(seat);
                }
            }
            for (int i = 0; i < winners.size(); i++) {
                won[winners.get(i).id] += layer / winners.size() + (i == 0 ? layer % winners.size() : 0);
            }
        }
        byte[] grade = new byte[table.seats.length];
        long[] earned = new long[table.seats.length];
        for (Seat seat : table.seats) {
            earned[seat.id] = won[seat.id] - paid[seat.id];
            grade[seat.id] = (byte) (earned[seat.id] > 0 ? 11 : earned[seat.id] == 0 ? 10 : 12);
        }
        area.gameOver(table, grade, earned);
    }

    /** SET_PLAYER_ATTR {Byte slot, Ascii key, String value, Byte mask} to the table. */
    private void attr(int slot, String key, String value, int mask) {
        OutboundMessage attr = new OutboundMessage("SET_PLAYER_ATTR");
        attr.writeByte((byte) slot);
        attr.writeAscii(key);
        attr.writeString(value);
        attr.writeByte((byte) mask);
        area.toAll(table, attr);
    }

    /** The strongest n of the cards, in their order. */
    static List<Byte> best(List<Byte> cards, int n) {
        List<Byte> best = null;
        for (int mask = 0; mask < 1 << cards.size(); mask++) {
            if (Integer.bitCount(mask) == n) {
                List<Byte> some = new ArrayList<>();
                for (int i = 0; i < cards.size(); i++) {
                    if ((mask >> i & 1) == 1) {
                        some.add(cards.get(i));
                    }
                }
                best = best == null || value(some) > value(best) ? some : best;
            }
        }
        return best;
    }

    /**
     * The value of a hand of up to five cards (A high, or low in the straight A to 5): its category
     * (HANDS; a straight or a flush needs five cards), then its ranks by how many of each, higher
     * first, so that a stronger hand has the greater value.
     */
    static long value(List<Byte> cards) {
        int[] count = new int[15];
        boolean flush = cards.size() == 5;
        for (byte card : cards) {
            count[rank(card) == 1 ? 14 : rank(card)]++;
            flush &= suit(card) == suit(cards.get(0));
        }
        List<Integer> ranks = new ArrayList<>();
        for (int n = 4; n > 0; n--) {
            for (int rank = 14; rank >= 2; rank--) {
                if (count[rank] == n) {
                    ranks.add(rank);
                }
            }
        }
        int first = count[ranks.get(0)], second = ranks.size() > 1 ? count[ranks.get(1)] : 0;
        boolean wheel = ranks.size() == 5 && ranks.get(0) == 14 && ranks.get(1) == 5;
        boolean straight = ranks.size() == 5 && (ranks.get(0) - ranks.get(4) == 4 || wheel);
        if (wheel) {
            ranks.remove(0);
            ranks.add(1);
        }
        long value = straight && flush ? 8 : first == 4 ? 7 : first == 3 && second == 2 ? 6 : flush ? 5
                : straight ? 4 : first == 3 ? 3 : first == 2 && second == 2 ? 2 : first == 2 ? 1 : 0;
        for (int i = 0; i < 5; i++) {
            value = value * 15 + (i < ranks.size() ? ranks.get(i) : 0);
        }
        return value;
    }
}
