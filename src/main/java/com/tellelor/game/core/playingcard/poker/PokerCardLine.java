package com.tellelor.game.core.playingcard.poker;

import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSprite;

/**
 * Card line of a poker seat or of the board; PokerCardSlot lays it out.
 */
public class PokerCardLine extends PCCardLine {
    public PokerCardLine(PCCardSprite<PCCard> cs) {
        super(cs);
    }
}
