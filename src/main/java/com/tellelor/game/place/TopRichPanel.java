/*
 * Builds a grid of the richest players for a given currency, three to a row. The constructor sends
 * the request, and the panel stays empty until the reply arrives. The reply handler then builds a
 * fresh table of fixed-size row groups, each holding a plate, an avatar button, a name label, a
 * balance label and, for the first three, a rank icon. It hands that table to layoutUI, which
 * swaps it in.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

public class TopRichPanel extends VisTable {
    public TopRichPanel(int currency) {
        // A send failure is only printed, and the panel then stays empty.
        try {
            OutboundMessage outboundMessage = new OutboundMessage("TOP_RICH_PLAYER");
            outboundMessage.writeByte((byte) currency);
            App.send(outboundMessage, new ResponseProcessor() {
                @Override
                public void process(InboundMessage inboundMessage) throws Exception {
                    VisTable table = new VisTable();
                    // Applied to every cell added below, spacing the 224-by-112 row cells apart.
                    table.defaults().pad(14.4f, 17.6f, 9.6f, 17.6f);

                    int numOfTopRicher = inboundMessage.readByte();
                    for (byte i = 0; i < numOfTopRicher; ++i) {
                        long playerId = inboundMessage.readLong();
                        String playerName = inboundMessage.readString();
                        // Fields this panel does not show are still read in order so the next
                        // record starts at the right byte.
                        inboundMessage.readByte();
                        long score = inboundMessage.readLong();
                        inboundMessage.readByte();
                        inboundMessage.readByte();
                        String avatar = inboundMessage.readAscii();

                        Group rowGroup = new Group();
                        // Children are placed by absolute position. The avatar's left edge is at x
                        // 0 and its centre at y 56, half the 112 height. The name and balance
                        // start 12 pixels past the avatar, at x 114.4, with centres at y 71 and
                        // 41.
                        rowGroup.setSize(216, 112);

                        VisImage plate = new VisImage("top_rich_background");
                        plate.setSize(176, 66.4f);
                        plate.setPosition(144, 56, Align.center);
                        rowGroup.addActor(plate);

                        Button avatarBtn = UI.createAvatarButton(playerId, avatar, "player97border", 6);
                        avatarBtn.setSize(102.4f, 102.4f);
                        avatarBtn.setPosition(0, 56, Align.left);

                        VisLabel nameLabel = new VisLabel(playerName, "b-small");
                        nameLabel.setPosition(avatarBtn.getX() + avatarBtn.getWidth() + 12, rowGroup.getHeight()/2 + 15, Align.left);
                        nameLabel.setWidth(104);
                        nameLabel.setAlignment(Align.left);
                        rowGroup.addActor(nameLabel);
                        rowGroup.addActor(avatarBtn);

                        VisLabel starBalLabel = new VisLabel(StringUtil.formatMoney(score), "b-small", new Color(Color.YELLOW));
                        starBalLabel.setWidth(104);
                        starBalLabel.setPosition(nameLabel.getX(), rowGroup.getHeight()/2 - 15, Align.left);
                        starBalLabel.setAlignment(Align.left);
                        rowGroup.addActor(starBalLabel);

                        // Only indices 0 to 2 get an icon, "top_rich_0" to "top_rich_2", centred
                        // on the avatar's top edge.
                        if (i < 3) {
                            VisImage topIcon = new VisImage("top_rich_" + i);
                            topIcon.setSize(102.4f, 44);
                            topIcon.setPosition(avatarBtn.getX() + avatarBtn.getWidth() / 2, avatarBtn.getY() + avatarBtn.getHeight(), Align.center);
                            rowGroup.addActor(topIcon);
                        }

                        table.add(rowGroup).size(224, 112);

                        // A row break follows indices 2, 5, 8 and so on, so seven players make
                        // rows of 3, 3 and 1.
                        if ((i + 1)%3 == 0)
                            table.row();
                    }

                    table.pack();

                    layoutUI(table);
                }
            }, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the reply handler, this drops any earlier content before adding the new table.
     */
    private void layoutUI(VisTable table) {
        clearChildren();
        add(table);
    }
}
