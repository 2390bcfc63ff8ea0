/*
 * Shows a PlayerProfilePanel inside a standard AppDialog. When the profile has at least one game
 * record, the first record's level name replaces the title and two copies of that level's image
 * pulse on either side of it. resize moves those images back into place each time the dialog
 * relays out.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.LinkedList;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class PlayerProfileDialog extends AppDialog
{
    private final PlayerProfilePanel profilePanel;
    
    /**
     * Both stay null when the profile has no game records; resize checks levelImageL to detect
     * that case.
     */
    private VisImage levelImageL;
    private VisImage levelImageR;
    
    public PlayerProfileDialog(PlayerProfile profile, String gameId)
    {
        super(App.getString("PLAYER_PROFILE"), false);
        getButtonsTable().pad(0);
    
        profilePanel = new PlayerProfilePanel(profile, gameId);
        
        LinkedList<PlayerProfile.GameRecord> gameRecords = profile.getGameRecords();
        // Only the first record drives the title and images; later records are not used here.
        PlayerProfile.GameRecord firstRecord = gameRecords.isEmpty() ? null : gameRecords.get(0);
        if (firstRecord != null) {
            Drawable drawable = App.getLevelDrawable(firstRecord.level);
            levelImageL = new VisImage(drawable);
            levelImageR = new VisImage(drawable);
            
            // The origin is centred before the action starts so the scaling grows from the middle.
            // Each cycle scales to 1.25 over half a second and back again, one second in all.
            levelImageL.setOrigin(Align.center);
            levelImageR.setOrigin(Align.center);
            levelImageL.addAction(forever(sequence(scaleTo(1.25f, 1.25f, .5f), scaleTo(1, 1, .5f))));
            levelImageR.addAction(forever(sequence(scaleTo(1.25f, 1.25f, .5f), scaleTo(1, 1, .5f))));
            
            Label titleLabel = getTitleLabel();
            Table titleTable = getTitleTable();
            titleLabel.setText(firstRecord.levelName);
            // Widens the title cell by 72 beyond the text, leaving room for the images placed 60
            // in from each edge.
            titleTable.getCell(titleLabel).minWidth(titleLabel.getPrefWidth() + 24*3);
            // Added as plain actors rather than cells, so the table layout does not place them;
            // resize does.
            titleTable.addActor(levelImageL);
            titleTable.addActor(levelImageR);
        }
    }
    
    @Override protected void createUI(Table table)
    {
        profilePanel.layoutUI(true);
        
        table.pad(0);
        table.defaults().space(0);
        table.add(profilePanel);
    }
    
    @Override public void resize(boolean relayout)
    {
        super.resize(relayout);
        
        // Position the level images after the title has been laid out
        if (relayout && levelImageL != null) Gdx.app.postRunnable(new Runnable()
        {
            // The nested post delays the move by one more frame beyond the outer post, so the
            // title's position and size are read only after layout has settled.
            @Override public void run() { Gdx.app.postRunnable(new Runnable()
            {
                @Override public void run() {
                    Label titleLabel = getTitleLabel();
                    // Example: a label at x 100, y 40, width 300 and height 30 puts both image
                    // centres at y 56, the left one at x 160 and the right one at x 340.
                    float y = titleLabel.getY() + titleLabel.getHeight()/2 + 1;
                    levelImageL.setPosition(titleLabel.getX() + 24*2.5f, y, Align.center);
                    levelImageR.setPosition(titleLabel.getX() + titleLabel.getWidth() - 24*2.5f, y, Align.center);
                } 
            });}
        });
    }
}
