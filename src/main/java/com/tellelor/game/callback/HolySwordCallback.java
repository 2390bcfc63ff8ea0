/*
 * Shows HolySwordSlotDialog through NakedDialog.show, using the matching factory that NakedDialog
 * supplies.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.HolySwordSlotDialog;
import com.tellelor.game.ui.NakedDialog;

public class HolySwordCallback implements Callback {
    @Override
    public void call() throws Exception {
        NakedDialog.show(HolySwordSlotDialog.class, NakedDialog.getHolySwordFactory());
    }
}
