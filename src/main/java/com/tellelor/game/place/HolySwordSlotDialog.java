package com.tellelor.game.place;

import com.badlogic.gdx.utils.Align;
import com.tellelor.game.core.slot.HolySwordSlotPanel;
import com.tellelor.game.core.slot.SlotNakedDialog;
import com.tellelor.game.core.slot.SlotPanel;

/**
 * Floating holy sword slot, with its close button on the top-right corner of the panel.
 */
public class HolySwordSlotDialog extends SlotNakedDialog {

    @Override
    public SlotPanel createSlotPanel() {
        return new HolySwordSlotPanel("holy_sword");
    }

    @Override
    protected void layoutUI(boolean init) throws Exception {
        super.layoutUI(init);
        closeButton.setPosition(slotPanel.bg.getWidth() / 2 - 24, slotPanel.bg.getHeight() / 2 - 24, Align.center);
    }
}
