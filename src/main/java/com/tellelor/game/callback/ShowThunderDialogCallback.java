/*
 * Shows a new ThunderDialog each time it is called.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ThunderDialog;

public class ShowThunderDialogCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new ThunderDialog());
    }
}
