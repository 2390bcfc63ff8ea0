/*
 * Shows the top-scoring players of one game, chosen by the game id given to the constructor. show
 * sends that id and waits for the reply. The handler rebuilds the row list through
 * addTopScorePlayer with each player's score, level and one-based rank, packs it, and then calls
 * the parent show. Each row opens that player's profile for the same game.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;

public class TopScoreDialog extends AppDialog {
    private String gameId;
    private VisTable topScoreList;

    public TopScoreDialog(String gameId) {
        super(App.getString("TOP_RICH_PLAYER"), false);

        topScoreList = new VisTable();
        this.gameId = gameId;
    }

    @Override
    public VisDialog show(final Stage stage) {
        try {
            OutboundMessage outboundMessage = new OutboundMessage("TOP_RICH_PLAYER");
            // This request is keyed by game id rather than by the currency byte that TopRichDialog
            // sends, and its records carry an extra short level.
            outboundMessage.writeAscii(gameId);
            App.send(outboundMessage, new ResponseProcessor() {
                @Override
                public void process(InboundMessage inboundMessage) throws Exception {
                    topScoreList.clearChildren();

                    // A count of zero or below gives an empty list, and the dialog still opens.
                    int numOfTopRicher = inboundMessage.readByte();
                    for (byte i=0; i<numOfTopRicher; ++i) {
                        long playerId = inboundMessage.readLong();
                        String playerName = inboundMessage.readString();
                        boolean isVIP = inboundMessage.readByte() == 1;
                        long score = inboundMessage.readLong();
                        int level = inboundMessage.readShort();
                        // This byte is read and dropped to keep later fields aligned.
                        inboundMessage.readByte();
                        boolean isPrevPlayer = inboundMessage.readByte() == 1;
                        String avatar = inboundMessage.readAscii();
                        // The level is narrowed to a byte, held at 127 so that a higher one does
                        // not wrap (the level images stop at 30 anyway).
                        addTopScorePlayer(topScoreList, playerId, playerName, isVIP, avatar, isPrevPlayer, score, (byte) Math.min(level, Byte.MAX_VALUE), i+1);
                    }
                    topScoreList.pack();
                    TopScoreDialog.super.show(stage);
                }
            }, true, true);
        } catch (Exception e) {
            App.handleException(e);
        }
        return this;
    }

    @Override
    protected void createUI(Table dialogContent) {
        Table buttons = getButtonsTable();
        buttons.pad(0);

        Table content = getContentTable();
        content.pad(0);

        // The pane is 480 wide and as tall as the packed list up to a cap of 480 in landscape or
        // 720 in portrait, with 16 pixels above and below.
        dialogContent.add(new VisScrollPane(topScoreList)).pad(16, 0, 16, 0).size(480, Math.min(App.landscapeMode ? 480 : 720, topScoreList.getHeight()));
    }

    private void addTopScorePlayer(VisTable score_list, long playerId, String playerName, boolean isVIP, String avatar, boolean isPrevPlayer, long score, byte level, int rank) {
        PlayerData playerData = new PlayerData(playerId, playerName, isVIP, avatar, isPrevPlayer);
        // This dialog stores the value as a score with a level, where TopRichDialog stores a star
        // balance.
        playerData.setScore(score);
        playerData.setLevel(level);

        // The dialog's game id goes with the player id, so the profile opens in this game's
        // context.
        ShowProfileCallback showProfileCallback = new ShowProfileCallback(playerData.getPlayerId(), gameId);

        VisLabel rankLabel = new VisLabel(String.valueOf(rank), "b-tiny", new Color(Color.WHITE));
        Label.LabelStyle style = rankLabel.getStyle();
        // Ranks 1 to 3 each get their own badge and later ranks share badge 4, so rank 5 uses
        // "ic_top_4_badge".
        style.background = App.getDrawable("ic_top_" + (rank < 4 ? rank : 4) + "_badge");
        rankLabel.setAlignment(Align.center);

        Button rowBtn = new Button(VisUI.getSkin());
        rowBtn.pad(16, 24, 16, 24).defaults().space(16);
        rowBtn.add(rankLabel).size(style.background.getMinWidth(), style.background.getMinHeight());

        // A separator goes before every row except the first, so n players give n - 1 separators.
        if (score_list.getChildren().size > 0)
            score_list.add(new VisImage("gradient_separator")).fillX().row();
        score_list.add(UI.applyPlayerRowButton(rowBtn, playerData, showProfileCallback)).growX().row();
    }
}
