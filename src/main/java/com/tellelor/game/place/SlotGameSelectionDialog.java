/*
 * Lets the player pick one of three stakes (100, 1000, 10000) for the Exploring Egypt slot game,
 * each shown as an image button with the pot currently available at that stake. The constructor
 * builds the background, title logo and button row, then starts a repeating 10-second action that
 * calls retrievePotAmount. That call asks the server for the pots in the star currency and writes
 * each returned amount into the pot label whose actor name matches the stake. The background
 * texture belongs to this dialog and is disposed when it leaves the stage.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ShowExploringEgyptDialogCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class SlotGameSelectionDialog extends ExclusiveDialog {
    /**
     * Loaded in the constructor and disposed in setStage once the dialog is removed from its
     * stage.
     */
    private Texture bgTexture;
    private HorizontalGroup gameList;
    private VisImage logo;

    public SlotGameSelectionDialog() {
        bgTexture = App.loadInternalTexture("bg_exploring_egypt_screen", "jpg");
        setBackground(bgTexture);

        logo = new VisImage("exploring_egypt_title");
        addActor(logo);

        // Buttons are added left to right in call order with an 80-pixel gap, so the row reads
        // 100, 1000, 10000.
        gameList = new HorizontalGroup().align(Align.center).space(80);
        addGameButton(100);
        addGameButton(1000);
        addGameButton(10000);

        addActor(gameList);

        // The action runs only while the stage is acting on this dialog, firing once and then
        // every 10 seconds.
        addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastRetrievePotAmountTime < 5000L)
                    return;

                // only refresh while this dialog and all its ancestors are visible
                Group group = SlotGameSelectionDialog.this;
                // Walks from this dialog up through every parent to the root; any hidden ancestor
                // skips this tick without contacting the server.
                do {
                    if (!group.isVisible())
                        return;
                    group = group.getParent();
                } while (group != null);

                try {
                    retrievePotAmount(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }), Actions.delay(10))));
    }

    private long lastRetrievePotAmountTime;

    @Override
    protected void layoutUI(boolean initMode) throws Exception {
        // Both actors are centred on the given point: the button row 40 pixels below the vertical
        // centre, the logo 50 pixels below the top edge.
        gameList.setPosition(App.clientHW, App.clientHH - 40, Align.center);
        logo.setPosition(App.clientHW, App.clientHeight - 50, Align.center);
    }

    /**
     * Image and actor names are built from the stake, so stake 1000 uses "ic_exploring_egypt_1000"
     * and "ic_exploring_egypt_1000_text". A stake needs matching assets for its button to show.
     */
    public void addGameButton(int stake) {
        String imageName = "ic_exploring_egypt_"+stake;
        VisImageButton btn = App.createImageButton(imageName, new ShowExploringEgyptDialogCallback(stake));

        float hW = btn.getWidth()/2;
        VisImage streaks = new VisImage("black_streaks");
        streaks.setPosition(btn.getWidth()/2, 40, Align.center);
        btn.addActor(streaks);

        VisImage chest = new VisImage("treasure_chest");
        AnimatedNumberLabel potLabel = new AnimatedNumberLabel(0L, "b-medium");
        potLabel.setWidth(100);
        potLabel.setAlignment(Align.center);
        potLabel.setColor(new Color(0xeaaf00ff));

        // set name
        potLabel.setName("exploring_egypt_"+stake);

        // The chest and label are placed as a pair centred on the button's middle at y 80. The
        // chest moves left by half the 100-pixel label plus 4, and the label moves right by half
        // the chest plus 4, which leaves an 8-pixel gap between them.
        chest.setPosition(hW - potLabel.getWidth()/2 - 4, 80, Align.center);
        potLabel.setPosition(hW + chest.getWidth()/2 + 4, 80, Align.center);

        btn.addActor(chest);
        btn.addActor(potLabel);

        VisImage text = new VisImage(imageName+"_text");
        text.setPosition(hW, 40, Align.center);
        btn.addActor(text);

        VisLabel stakeText = new VisLabel(StringUtil.formatMoney(stake), "b-large");
        stakeText.setColor(new Color(0xffcc33ff));
        VisImage star = new VisImage("ic_star");
        star.setSize(40, 40);
        // Uses the same pairing as the chest and pot label, applied to the formatted stake and the
        // 40-pixel star at the bottom. The star sits 2 pixels lower.
        star.setPosition(hW + stakeText.getWidth()/2 + 4, -2, Align.center);
        stakeText.setPosition(hW - star.getWidth()/2 - 4, 0, Align.center);
        btn.addActor(stakeText);
        btn.addActor(star);

        gameList.addActor(btn);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // A null stage means the dialog has been removed, so the background texture is released
        // here.
        if (stage == null) {
            bgTexture.dispose();
        }
    }

    /**
     * The request carries the star currency byte. The reply is a pot count byte, then an int stake
     * and a long amount for each pot. A stake with no matching label is read and ignored, and send
     * failures go to App.handleException.
     */
    private synchronized void retrievePotAmount(final boolean isNew) {
        try {
            OutboundMessage outboundMessage = new OutboundMessage("EXPLORING_EGYPT.GET_AVAILABLE_POT");
            outboundMessage.writeByte((byte) App.CURRENCY_STAR);
            App.send(outboundMessage, new ResponseProcessor() {
                @Override
                public void process(InboundMessage inboundMessage) throws Exception {
                    int numOfPot = inboundMessage.readByte();
                    for (int i = 0; i < numOfPot; ++i) {
                        int stake = inboundMessage.readInt();
                        long potAmount = inboundMessage.readLong();
                        AnimatedNumberLabel numberLabel = findActor("exploring_egypt_"+stake);
                        if (numberLabel != null) {
                            numberLabel.setValue(potAmount);
                            // The refresh loop always passes false, so every refreshed value is
                            // followed by finishAnimation.
                            if (!isNew)
                                numberLabel.finishAnimation();
                        }
                    }
                }
            }, false, false);
        } catch (Exception e) {
            App.handleException(e);
        }
    }
}
