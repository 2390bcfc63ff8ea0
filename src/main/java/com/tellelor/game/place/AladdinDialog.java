package com.tellelor.game.place;

import com.tellelor.game.core.slot.AladdinSlotPanel;
import com.tellelor.game.core.slot.SlotExclusiveDialog;
import com.tellelor.game.core.slot.SlotPanel;

/**
 * Slot dialog for the "aladdin" panel, with its background loaded as a jpg.
 */
public class AladdinDialog extends SlotExclusiveDialog {
    @Override
    public SlotPanel createSlotPanel() {
        return new AladdinSlotPanel("aladdin");
    }

    @Override
    protected String getBackgroundPath() {
        return "bg_aladdin_screen";
    }

    @Override
    protected String getBackgroundExtension() {
        return "jpg";
    }
}
