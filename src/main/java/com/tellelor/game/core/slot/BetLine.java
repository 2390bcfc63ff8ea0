package com.tellelor.game.core.slot;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

/**
 * One bet line of a game: lineIds[k] is the row (0 = top) the line crosses on reel k. The panel
 * button that toggles the line keeps its selected state, which is saved per game code.
 */
public class BetLine {
    public final byte id;
    public final byte[] lineIds;
    public Button button;
    /**
     * Centre of the line's button in panel coordinates. initPosFirst is true for the left column,
     * where the drawn line starts at the button; otherwise it ends there.
     */
    public float initPosX, initPosY;
    public boolean initPosFirst;

    public BetLine(byte id, byte[] lineIds) {
        this.id = id;
        this.lineIds = lineIds;
    }

    public void setupInitPos(float x, float y, boolean first) {
        initPosX = x;
        initPosY = y;
        initPosFirst = first;
    }

    public void saveState(SlotPanel panel) {
        Preferences preferences = panel.getPreferences();
        preferences.putBoolean("betLine" + id, button.isChecked());
        preferences.flush();
    }

    /**
     * A line never saved before starts selected, so the first spin plays every line.
     */
    public void loadState(SlotPanel panel) {
        button.setChecked(panel.getPreferences().getBoolean("betLine" + id, true));
    }
}
