package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ExploringEgyptDialog;

/**
 * Opens the Exploring Egypt slot with its bet fixed at the chosen stake.
 */
public class ShowExploringEgyptDialogCallback implements Callback {
    private final int stake;

    public ShowExploringEgyptDialogCallback(int stake) {
        this.stake = stake;
    }

    @Override
    public void call() throws Exception {
        App.showDialog(new ExploringEgyptDialog(stake));
    }
}
