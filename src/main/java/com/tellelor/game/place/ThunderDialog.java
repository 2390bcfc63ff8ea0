/*
 * Opens the Thunder Transmission slot game: SlotExclusiveDialog gets a ThunderSlotPanel built with
 * "thunder_transmission" and the JPG background "bg_thunder_transmission_screen".
 */
package com.tellelor.game.place;

import com.tellelor.game.core.slot.SlotExclusiveDialog;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.core.slot.ThunderSlotPanel;

public class ThunderDialog extends SlotExclusiveDialog {
    @Override
    public SlotPanel createSlotPanel() {
        return new ThunderSlotPanel("thunder_transmission");
    }

    @Override
    protected String getBackgroundPath() {
        return "bg_thunder_transmission_screen";
    }

    @Override
    protected String getBackgroundExtension() {
        return "jpg";
    }
}
