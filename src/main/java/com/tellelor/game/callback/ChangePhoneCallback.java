/*
 * Delays opening the phone change form: each call shows a new ChangePhoneDialog built from the
 * stored callback and old number.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.ChangePhoneDialog;

/**
 * Opens the phone change form; changedCallback runs once the change is done.
 */
public class ChangePhoneCallback implements Callback {
    private final Callback changedCallback;
    private final String oldPhoneNumber;

    public ChangePhoneCallback(Callback changedCallback, String oldPhoneNumber) {
        this.changedCallback = changedCallback;
        this.oldPhoneNumber = oldPhoneNumber;
    }

    @Override
    public void call() throws Exception {
        App.showDialog(new ChangePhoneDialog(changedCallback, oldPhoneNumber));
    }
}
