package com.tellelor.game.callback;

import com.tellelor.game.place.MiniPokerDialog;
import com.tellelor.game.ui.NakedDialog;

/**
 * Shows MiniPokerDialog through NakedDialog.show, using the mini-poker factory that NakedDialog
 * supplies.
 */
public class MiniPokerCallback implements Callback {
    @Override
    public void call() throws Exception {
        NakedDialog.show(MiniPokerDialog.class, NakedDialog.getMiniPokerFactory());
    }
}
