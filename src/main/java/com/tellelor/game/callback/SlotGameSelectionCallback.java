package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.SlotGameSelectionDialog;

/**
 * Opens the stake picker of the Exploring Egypt slot.
 */
public class SlotGameSelectionCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new SlotGameSelectionDialog());
    }
}
