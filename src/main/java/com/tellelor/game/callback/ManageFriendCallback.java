/*
 * Fetches the friend list and, once the reply arrives, builds one player row per friend into a
 * vertical group before it opens the dialog that scrolls that group. Each row has its own
 * ShowProfileCallback, whose friend-status hook captures that row, so unfriending from a profile
 * removes exactly that row while the list stays open.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.widget.VisScrollPane;

/**
 * The header friend button: lists the friends (FRIEND.LIST, empty request; reply Byte count, then
 * per friend Long player id, String full name, Ascii avatar, Byte gender (1 male), Byte online
 * (1 online)). A row opens that friend's profile; unfriending there takes the row off the list.
 */
public class ManageFriendCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.send(new OutboundMessage("FRIEND.LIST"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage msg) throws Exception {
                final VerticalGroup friendList = new VerticalGroup().space(8).fill();
                // The count is a signed byte, so at most 127 friends fit; a value read as negative
                // runs the loop zero times and shows an empty list.
                byte count = msg.readByte();
                for (int i = 0; i < count; i++) {
                    // Fields must be read in reply order; a skipped or extra read would shift
                    // every later friend.
                    PlayerData pd = new PlayerData(msg.readLong(), msg.readString());
                    pd.setAvatar(msg.readAscii());
                    pd.setMale(msg.readByte() == 1);
                    pd.setOnline(msg.readByte() == 1);
                    // A null game id is sent as "", so the profile shows no game summary.
                    ShowProfileCallback profileCallback = new ShowProfileCallback(pd.getPlayerId(), null);
                    final Button row = UI.createPlayerRowButton(pd, profileCallback);
                    profileCallback.setFriendStatusCallback(new ArgCallback<Boolean>() {
                        @Override
                        public void call(Boolean friend) {
                            // Only a removal changes the list; becoming friends again does not
                            // bring the row back.
                            if (!friend) {
                                row.remove();
                            }
                        }
                    });
                    friendList.addActor(row);
                }
                App.showDialog(new AppDialog(App.getString("FRIEND"), true) {
                    @Override
                    protected void createUI(Table table) {
                        getButtonsTable().pad(0);
                        table.add(new VisScrollPane(friendList)).width(480).height(UI.DIALOG_CONTENT_HEIGHT);
                    }
                });
            }
        }, true, true);
    }
}
