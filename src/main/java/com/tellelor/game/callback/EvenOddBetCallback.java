/*
 * Shows EvenOddBetDialog through NakedDialog.show, passing the even/odd factory that NakedDialog
 * supplies.
 */
package com.tellelor.game.callback;

import com.tellelor.game.place.EvenOddBetDialog;
import com.tellelor.game.ui.NakedDialog;

public class EvenOddBetCallback implements Callback {
    @Override
    public void call() throws Exception {
        NakedDialog.show(EvenOddBetDialog.class, NakedDialog.getEvenOddFactory());
    }
}
