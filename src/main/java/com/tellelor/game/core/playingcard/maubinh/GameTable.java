package com.tellelor.game.core.playingcard.maubinh;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCTable;
import com.tellelor.game.place.Place;

import java.util.LinkedList;
import java.util.List;

/**
 * Mau binh table: each player sets a hand of 13 cards in three rows, the first 3 cards the front
 * row, the next 5 the middle, the last 5 the back, and sends it whole; the server compares the
 * hands. A tap raises a card and a tap on another card swaps the two; a drag moves a card.
 */
public class GameTable extends com.tellelor.game.core.playingcard.GameTable {
    public GameTable(String name, Place place) {
        super(name, place);
    }

    /**
     * Every hand shows its rows a gap apart, and the hands of the other seats are spread out, so
     * that their rows show when the hands are revealed.
     */
    @Override
    protected PCCardSlot createCardSlot(byte n) {
        return new PCCardSlot(cs, (byte) 1, false) {
            @Override
            public PCCardLine createCardLine() {
                return new PCCardLine(cs) {
                    @Override
                    public void alignElements(boolean animate) {
                        super.alignElements(false);
                        float gap = (getAlign() == Align.right ? -cs.hw : cs.hw) / 2f;
                        int i = 0;
                        for (PCCard card : getCards()) {
                            card.targetX += gap * ((i >= 3 ? 1 : 0) + (i >= 8 ? 1 : 0));
                            i++;
                        }
                        if (animate) animateReturn(PCTable.moveDuration);
                    }
                };
            }

            @Override
            protected void applyPosition(byte lineIndex, PCCardLine line) {
                super.applyPosition(lineIndex, line);
                if (!"b".equals(getPlacement())) {
                    line.update(cs.hw * 6, 0, cs.hw, 0, "r".equals(getPlacement()) ? Align.right : Align.left);
                }
            }
        };
    }

    @Override
    public void updateStateButton() {
        super.updateStateButton();
        Actor finish = getStateButtonByCommandCode() == null ? null : getStateButtonByCommandCode().get("FINISH");
        // Above the right end of the client's hand.
        if (finish != null) finish.setPosition(App.clientWidth - 16, cs.h + 42, Align.bottomRight);
    }

    /**
     * A tap on a card while another one is raised swaps the two cards.
     */
    @Override
    protected void cardTapped(PCCardLine hand, PCCard card) {
        PCCard raised = null;
        for (PCCard other : hand.getCards()) {
            if (other != card && other.getState() == PCCard.STATE_UP) raised = other;
        }
        if (raised == null) {
            super.cardTapped(hand, card);
            return;
        }
        int to = hand.getCardIndex(card);
        int from = hand.getCardIndex(raised);
        raised.setState(PCCard.STATE_CENTER);
        hand.changeCardIndex(raised, to);
        hand.changeCardIndex(card, from);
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
