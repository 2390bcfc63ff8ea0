/*
 * Shows the profile panel in an ExclusiveDialog, with a title beside the exit button and no game
 * id.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.tellelor.game.App;
import com.tellelor.game.ui.ExclusiveDialog;

public class PlayerProfileExclusiveDialog extends ExclusiveDialog
{
    private final Label titleLabel;
    private final PlayerProfilePanel profilePanel;
    
    public PlayerProfileExclusiveDialog(PlayerProfile data)
    {
        titleLabel = createTitleLabel("PLAYER_PROFILE");
        
        profilePanel = new PlayerProfilePanel(data, null);
        
        addActor(titleLabel);
        addActor(profilePanel);
    }
    
    @Override protected void layoutUI(boolean relayout) {
        // The title starts at the exit button's right edge and takes its height, and subtracting
        // its x twice leaves equal side margins. The panel spans the full client width, up to the
        // exit button's y.
        titleLabel.setPosition(exitButton.getX() + exitButton.getWidth(), exitButton.getY());
        titleLabel.setSize(App.clientWidth - titleLabel.getX()*2, exitButton.getHeight());
        
        profilePanel.layoutUI(relayout);
        profilePanel.setSize(App.clientWidth, exitButton.getY());
    }
}
