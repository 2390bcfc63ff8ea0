/*
 * Shows the richest players in the star currency as a scrolling list of clickable rows. show sends
 * the request and returns at once. The reply handler rebuilds topScoreList row by row through
 * addTopScorePlayer, packs it, and only then calls the parent show, so the dialog appears after
 * the server answers. Each row opens that player's profile.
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

public class TopRichDialog extends AppDialog {
    private String gameId;
    private VisTable topScoreList;

    public TopRichDialog() {
        super(App.getString("TOP_RICH"), false);

        topScoreList = new VisTable();
    }

    @Override
    public VisDialog show(final Stage stage) {
        try {
            OutboundMessage outboundMessage = new OutboundMessage("TOP_RICH_PLAYER");
            outboundMessage.writeByte((byte) App.CURRENCY_STAR);
            App.send(outboundMessage, new ResponseProcessor() {
                @Override
                public void process(InboundMessage inboundMessage) throws Exception {
                    topScoreList.clearChildren();

                    // The count arrives as a byte, so zero or a negative value gives an empty
                    // list, and the dialog is still shown.
                    int numOfTopRicher = inboundMessage.readByte();
                    for (byte i = 0; i < numOfTopRicher; ++i) {
                        long playerId = inboundMessage.readLong();
                        String playerName = inboundMessage.readString();
                        boolean isVIP = inboundMessage.readByte() == 1;
                        long score = inboundMessage.readLong();
                        // This byte is read and dropped to keep the stream aligned with the record
                        // layout.
                        inboundMessage.readByte();
                        boolean isPrevPlayer = inboundMessage.readByte() == 1;
                        String avatar = inboundMessage.readAscii();
                        // The loop index is zero-based, so the first record gets rank 1.
                        addTopScorePlayer(topScoreList, playerId, playerName, isVIP, avatar, isPrevPlayer, score, i + 1);
                    }
                    // Packing before show gives the list its full height, which createUI uses to
                    // size the scroll pane.
                    topScoreList.pack();
                    TopRichDialog.super.show(stage);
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

        // The pane is 480 wide and as tall as the list up to a cap of 480 in landscape or 720 in
        // portrait. A 900-pixel list in portrait gets a 720-pixel pane that scrolls, while a
        // 300-pixel list gets 300.
        dialogContent.add(new VisScrollPane(topScoreList)).pad(40, 0, 40, 0).size(480, Math.min(App.landscapeMode ? 480 : 720, topScoreList.getHeight()));
        dialogContent.padTop(20).padBottom(40);
    }

    private void addTopScorePlayer(VisTable score_list, long playerId, String playerName, boolean isVIP, String avatar, boolean isPrevPlayer, long score, int rank) {
        PlayerData playerData = new PlayerData(playerId, playerName, isVIP, avatar, isPrevPlayer);
        // The richest list's score is stored as the star balance.
        playerData.setStarBalance(score);

        ShowProfileCallback showProfileCallback = new ShowProfileCallback(playerData.getPlayerId(), gameId);

        VisLabel rankLabel = new VisLabel(String.valueOf(rank), "b-tiny", new Color(Color.WHITE));
        Label.LabelStyle style = rankLabel.getStyle();
        // Ranks 1 to 3 get their own badge and every later rank shares badge 4, so rank 7 uses
        // "ic_top_4_badge".
        style.background = App.getDrawable("ic_top_" + (rank < 4 ? rank : 4) + "_badge");
        rankLabel.setAlignment(Align.center);

        Button rowBtn = new Button(VisUI.getSkin());
        rowBtn.pad(16, 24, 16, 24).defaults().space(16);
        // The rank cell takes the badge's minimum size, so the number sits centred on the badge.
        rowBtn.add(rankLabel).size(style.background.getMinWidth(), style.background.getMinHeight());

        // A separator goes before every row except the first, so n players give n - 1 separators.
        if (score_list.getChildren().size > 0)
            score_list.add(new VisImage("gradient_separator")).fillX().row();
        score_list.add(UI.applyPlayerRowButton(rowBtn, playerData, showProfileCallback)).growX().row();
    }
}
