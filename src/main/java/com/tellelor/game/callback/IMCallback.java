package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.IM;
import com.tellelor.game.ui.PlayerData;

/**
 * Opens the private messages, and the conversation with the given player when there is one.
 */
public class IMCallback implements Callback {
    private final PlayerData player;

    public IMCallback(PlayerData player) {
        this.player = player;
    }

    @Override
    public void call() throws Exception {
        IM im = IM.instance;
        if (im == null) {
            im = new IM();
            App.showDialog(im);
        }
        if (player != null) {
            im.openConversation(player.getPlayerId(), player.getFullName(), player.getAvatar(), player.isMale());
        }
    }
}
