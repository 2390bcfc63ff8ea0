package com.tellelor.game.callback;

import com.tellelor.game.place.ChangeUserNameDialog;

/**
 * Opens the nickname change; the dialog first asks the server how many changes were made.
 */
public class ChangeUserNameCallback implements Callback {
    @Override
    public void call() throws Exception {
        ChangeUserNameDialog.show();
    }
}
