package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.CPlayerProfileTabbedDialog;
import com.tellelor.game.place.PlayerProfile;
import com.tellelor.game.place.PlayerProfileDialog;
import com.tellelor.util.StringUtil;

/**
 * Shows a player's profile. The own profile outside a game opens the tabbed profile dialog; any
 * other is fetched with PLAYER_PROFILE (Long player id, Byte -1, Ascii game id or "", Ascii "")
 * and shown in the profile dialog, where a game id shows that game's summary.
 */
public class ShowProfileCallback implements Callback {
    private final long playerId;
    private final String gameId;
    private ArgCallback<Boolean> friendStatusCallback;

    public ShowProfileCallback(long playerId, String gameId) {
        this.playerId = playerId;
        this.gameId = gameId;
    }

    /**
     * Told whenever the player is added to or removed from the friends in the shown profile.
     */
    public void setFriendStatusCallback(ArgCallback<Boolean> friendStatusCallback) {
        this.friendStatusCallback = friendStatusCallback;
    }

    @Override
    public void call() throws Exception {
        String game = StringUtil.nvl(gameId, "");
        if (playerId == App.getCPlayer().getId() && game.isEmpty()) {
            CPlayerProfileTabbedDialog.show((String) null);
            return;
        }
        OutboundMessage request = new OutboundMessage("PLAYER_PROFILE");
        request.writeLong(playerId);
        request.writeByte((byte) -1);
        request.writeAscii(game);
        request.writeAscii("");
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                PlayerProfile profile = new PlayerProfile(playerId, response);
                profile.setFriendStatusCallback(friendStatusCallback);
                App.showDialog(new PlayerProfileDialog(profile, game));
            }
        }, true, true);
    }
}
