package com.tellelor.game.core.playingcard.maubinh;

import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.place.Place;

import java.util.LinkedList;
import java.util.List;

/**
 * Mau binh table: each player orders a hand of 13 cards by dragging (the first 3 are the front
 * row, the next 5 the middle, the last 5 the back) and sends it whole; the server compares the
 * hands.
 */
public class GameTable extends com.tellelor.game.core.playingcard.GameTable {
    public GameTable(String name, Place place) {
        super(name, place);
    }

    /**
     * Every hand card, in hand order.
     */
    @Override
    protected List<PCCard> getSelectedCards() {
        PCCardLine hand = getHand();
        return hand == null ? new LinkedList<PCCard>() : hand.getCards();
    }

    @Override
    public String getGameName() {
        return "MauBinh";
    }
}
