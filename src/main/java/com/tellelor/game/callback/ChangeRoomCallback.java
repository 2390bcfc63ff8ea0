/*
 * Opens a ListRoomDialog for the zone passed in at construction, so the room list of that zone
 * appears when the callback fires.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.core.ListRoomDialog;
import com.tellelor.game.core.Zone;

public class ChangeRoomCallback implements Callback {
    private Zone zone;

    public ChangeRoomCallback(Zone zone) {
        this.zone = zone;
    }

    @Override
    public void call() throws Exception {
        App.showDialog(new ListRoomDialog(zone));
    }
}
