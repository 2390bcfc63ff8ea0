package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.OutboundMessage;

/**
 * The table owner's KICK button in a player's profile: the profile closes, and once confirmed
 * KICK_PLAYER (Long player id, empty reply) asks the server to remove the player from the table.
 */
public class KickCallback implements Callback {
    private final long targetPlayerId;

    public KickCallback(long targetPlayerId) {
        this.targetPlayerId = targetPlayerId;
    }

    @Override
    public void call() throws Exception {
        UI.closeLastWindow();
        UI.confirm(App.getString("KICK.CONFIRM"), "YES", "NO", new Callback() {
            @Override
            public void call() throws Exception {
                OutboundMessage out = new OutboundMessage("KICK_PLAYER");
                out.writeLong(targetPlayerId);
                App.send(out, new DefaultResponseHandler(), true, true);
            }
        });
    }
}
