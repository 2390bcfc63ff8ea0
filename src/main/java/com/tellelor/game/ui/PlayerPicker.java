/*
 * A button that shows either a placeholder message or the chosen player's name. A click opens a
 * PlayerListDialog on the button's stage, and the dialog's result goes to setPlayer, where null
 * clears the choice.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisLabel;

public class PlayerPicker extends Button {
    private String messageText;
    private VisLabel label;
    /**
     * Becomes -1 when the choice is cleared; it is 0 before any setPlayer call.
     */
    private long playerId;
    private String playerName;

    public PlayerPicker() {
        this("player-picker", "player-picker");
    }

    public PlayerPicker(String styleName, String labelStyleName) {
        super(VisUI.getSkin(), styleName);
        this.label = new VisLabel("", labelStyleName);
        this.add(new ClipPane(this.label)).grow();
        UI.addClickCallback(this, new Callback() {
            @Override
            public void call() {
                new PlayerListDialog(new ArgCallback<PlayerData>() {
                    @Override
                    public void call(PlayerData playerData) {
                        setPlayer(playerData);
                    }
                }).show(getStage());
            }
        });
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
        updateLabel();
    }

    private void updateLabel() {
        // With no chosen name, the placeholder message is shown.
        if(this.playerName == null) {
            this.label.setText(this.messageText);
        }

        else {
            this.label.setText(this.playerName);
        }
    }

    public VisLabel getLabel() {
        return label;
    }

    public PlayerData getPlayer() {
        // Always returns a new object, even with nothing chosen, in which case the name is null.
        return new PlayerData(this.playerId, this.playerName);
    }

    public void setPlayer(PlayerData player) {
        // Fields are reset first, so a null player leaves the picker cleared.
        this.playerName = null;
        this.playerId = -1;
        if(player != null) {
            this.playerName = player.getFullName();
            this.playerId = player.getPlayerId();
        }

        updateLabel();
    }
}
