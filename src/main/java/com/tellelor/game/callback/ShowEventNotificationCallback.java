package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.EventNotificationDialog;

/**
 * Opens a new EventNotificationDialog each time the callback fires.
 */
public class ShowEventNotificationCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new EventNotificationDialog());
    }
}
