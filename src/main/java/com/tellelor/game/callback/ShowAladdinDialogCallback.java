/*
 * Opens the Aladdin dialog, building a new instance on each call.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.AladdinDialog;

public class ShowAladdinDialogCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new AladdinDialog());
    }
}
