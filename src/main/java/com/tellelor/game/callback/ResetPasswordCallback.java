package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ResetPasswordDialog;

/**
 * Opens a new ResetPasswordDialog each time the callback fires.
 */
public class ResetPasswordCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new ResetPasswordDialog());
    }
}
