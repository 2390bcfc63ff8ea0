package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ChangePasswordDialog;

/**
 * Opens a new change-password dialog on each call.
 */
public class ChangePasswordCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new ChangePasswordDialog());
    }
}
