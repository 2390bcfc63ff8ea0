/*
 * Adapts the shared playing-card table to this game: it hides the current player's normal grade
 * once that player gets one of a fixed set of special results, and it places the fire and pass
 * buttons. setPlayerAttr sets the cplayerSpecialGrade flag and presentMyGrade reads it.
 * loadBoardData clears the flag only after the parent has loaded the board, so the flag stays set
 * from a special result until the next board load.
 */
package com.tellelor.game.core.playingcard.tienlen;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.place.Place;

import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.GameTable {
    /**
     * While true, presentMyGrade returns at once and draws no grade at all.
     */
    private boolean cplayerSpecialGrade = false;

    public GameTable(String name, Place parent) {
        super(name, parent);
    }

    @Override
    protected void presentMyGrade(byte count) {
        if(cplayerSpecialGrade) return;
        super.presentMyGrade(count);
        // A grade of 1 also puts the big grade icon on the centre card slot; if there is no centre
        // slot, that step is skipped.
        if(count == 1) {
            PCCardSlot cSlot = getCenterCardSlot();
            if(cSlot != null) cSlot.setIcon("grade1_big", (byte)0, false);
        }
    }

    @Override
    protected void setPlayerAttr(byte slotId, String key, String value, byte mask) {
        boolean isCplayer = slotId == getCPlayerSlotId();
        if(isCplayer) {
            // special results of the current player are shown without a slot and suppress the normal grade
            if(key.equals("white_win") || key.equals("finish_by_3_of_spade_fail") ||
                    key.equals("finish_by_3_of_spade_success") || key.equals("freeze") ||
                    key.equals("finish_by_3_of_spade_block")) {
                // The parent receives -1 in place of the real slot id, and the flag set next stops
                // the normal grade from being drawn afterwards.
                slotId = -1;
                cplayerSpecialGrade = true;
            }
        }
        super.setPlayerAttr(slotId, key, value, mask);
    }

    @Override
    public void loadBoardData(InboundMessage packet, boolean first) throws Exception {
        super.loadBoardData(packet, first);
        // Cleared after super.loadBoardData, so each board load starts with grade display enabled
        // again.
        cplayerSpecialGrade = false;
    }

    @Override
    public void updateStateButton() {
        super.updateStateButton();
        Map<String, Actor> buttonByCmdCode = getStateButtonByCommandCode();
        if(buttonByCmdCode == null) return;
        if(ui == null) return;
        // Both buttons share one baseline 100 below App.clientHH. In portrait it drops by a
        // further third of the height above App.minW; for example, clientHeight 1280 and minW 720
        // lower it by about 186.7.
        float y = App.clientHH - 100;
        if(!App.landscapeMode) y -= (App.clientHeight - App.minW) / 3f;
        Actor fireActor = buttonByCmdCode.get("FIRE_CARD");
        if(fireActor != null) {
            // Fire is right-aligned 16 from the right edge and pass is left-aligned 16 from the
            // left edge, both sized 183.2 by 91.2.
            fireActor.setSize(183.2f, 91.2f);
            fireActor.setPosition(App.clientWidth - 16, y, Align.right);
        }
        Actor passActor = buttonByCmdCode.get("PASS_TURN");
        if(passActor != null) {
            passActor.setSize(183.2f, 91.2f);
            passActor.setPosition(16, y, Align.left);
        }
    }

    @Override
    protected String[] getVisibleCommandCodes() {
        return new String[] {"FIRE_CARD", "PASS_TURN"};
    }

    @Override
    public String getGameName() {
        return "TienLen";
    }
}
