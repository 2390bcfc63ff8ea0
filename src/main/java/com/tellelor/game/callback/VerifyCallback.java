package com.tellelor.game.callback;

import com.tellelor.game.place.CPlayerProfileTabbedDialog;

/**
 * Takes an unverified player to the security tab of the own profile, where the phone is added
 * and activated.
 */
public class VerifyCallback implements Callback {
    @Override
    public void call() throws Exception {
        CPlayerProfileTabbedDialog.show("SECURITY");
    }
}
