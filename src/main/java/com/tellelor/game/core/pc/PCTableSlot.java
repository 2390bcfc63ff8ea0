/*
 * Table seat that owns one PCCardSlot, passes placement down to it and moves the seat's point
 * label to match.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.AbstractTableSlot;
import com.tellelor.game.ui.Player;

public class PCTableSlot extends AbstractTableSlot {
    private String placement;
    private PCCardSlot cardSlot;

    public PCTableSlot(byte index, PCCardSlot slot){
        super(index);
        this.cardSlot = slot;
        addActor(slot);
    }

    public PCCardSlot getCardSlot() {
        return cardSlot;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
        cardSlot.setPlacement(this.placement);
        updatePointLabelPosition();
    }

    /**
     * A top seat in landscape puts the label right of the avatar, and a bottom seat in portrait
     * puts it left. Every other case centres it above the avatar, lifted by half its height plus
     * 8.
     */
    public void updatePointLabelPosition() {
        float x;
        float y;
        if (getPlacement().equals("t") && App.landscapeMode){
            x = Player.expectedHW + 28;
            y = 0;
        }else  if (getPlacement().equals("b") && !App.landscapeMode){
            x = -(Player.expectedHW + 28);
            y = 0;
        }else {
            x = 0;
            y = Player.avatarHSize + 8 + getPointLabel().getHeight() / 2f;
        }
        getPointLabel().setPosition(x, y, Align.center);
    }


}
