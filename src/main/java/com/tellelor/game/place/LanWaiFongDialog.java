/*
 * Configures the inherited slot-exclusive dialog: it supplies the slot panel, keyed lan_wai_fong,
 * and the background image name and its jpg extension, while layout and behaviour come from
 * SlotExclusiveDialog.
 */
package com.tellelor.game.place;

import com.tellelor.game.core.slot.LanWaiFongSlotPanel;
import com.tellelor.game.core.slot.SlotExclusiveDialog;
import com.tellelor.game.core.slot.SlotPanel;

public class LanWaiFongDialog extends SlotExclusiveDialog {

    @Override
    public SlotPanel createSlotPanel() {
        return new LanWaiFongSlotPanel("lan_wai_fong");
    }

    @Override
    protected String getBackgroundExtension() {
        return "jpg";
    }

    @Override
    protected String getBackgroundPath() {
        return "bg_lan_wai_fong_screen";
    }

}
