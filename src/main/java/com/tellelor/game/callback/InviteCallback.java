/*
 * Invites the given player. When the user is already at a table, the invitation is sent at once.
 * Otherwise the current zone is looked up, a suitable room is entered if needed, and the table
 * creation form is shown for the bet that comes back. The invitation is sent only from that form's
 * callback.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.core.Zone;

public class InviteCallback implements Callback {
    private final long playerId;

    public InviteCallback(long playerId) {
        this.playerId = playerId;
    }

    @Override
    public void call() throws Exception {
        // nếu player đang ở trong bàn
        if (UI.currentPlace.findTable() != null) {
            App.instance.sendInvitation(playerId);
        } else {
            final Zone zone = UI.currentPlace.findZone();
            // With no zone there is nowhere to create a table, so the invitation is dropped
            // silently.
            if (zone == null) {
                return;
            }

            // tự vào phòng phù hợp nếu player chưa ở trong phòng
            zone.enterSuitableRoomIfNotInRoom(
                    new ArgCallback<String>() {
                        @Override
                        public void call(String bet) throws Exception {
                            // The invitation is deferred until the creation form runs its
                            // callback.
                            zone.tb.showCreationForm(bet, new Callback() {
                                @Override
                                public void call() throws Exception {
                                    // gửi lời mời chơi
                                    App.instance.sendInvitation(playerId);
                                }
                            });
                        }
                    }
            );
        }
    }
}
