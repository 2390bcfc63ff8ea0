/*
 * Shows HighLowBetImpDialog through NakedDialog.show, using the high-low factory that NakedDialog
 * supplies.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.HighLowBetImpDialog;
import com.tellelor.game.ui.NakedDialog;

public class HighLowBetCallback implements Callback {
    @Override
    public void call() throws Exception {
        NakedDialog.show(HighLowBetImpDialog.class, NakedDialog.getHighlowFactory());
    }
}
