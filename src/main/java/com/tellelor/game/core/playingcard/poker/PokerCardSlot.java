/*
 * Card slot for the poker table. It creates PokerCardLine lines, and in applyPosition it adds each
 * line as a child, then scales and places it according to the slot's placement code. It can show a
 * band name that grows into view near the first line, and it moves the icon image relative to
 * Player.expectedHH. setBandName reads the first line's position, so it assumes the lines are
 * already laid out.
 */
package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCCardSprite;
import com.tellelor.game.ui.Player;
import com.kotcrab.vis.ui.widget.VisLabel;

public class PokerCardSlot extends PCCardSlot {
    private Group bandNameContainer;

    public PokerCardSlot(PCCardSprite cardSprite, byte id, boolean opposite) {
        super(cardSprite, id, opposite);
    }

    @Override
    public PCCardLine createCardLine() {
        return new PokerCardLine(cs);
    }

    @Override
    protected void applyPosition(byte lineId, PCCardLine cardLine) {
        String p = getPlacement();
        // Placement "c" uses 90% of cs.sScale, "b" uses cs.sScale, and any other placement uses
        // cs.xsScale.
        cardLine.setScale(p.equals("c") ? cs.sScale * 0.9f : p.equals("b") ? cs.sScale : cs.xsScale);
        addActor(cardLine);

        switch (p) {
            case "c":
                if (lineId == 0) {
                    cardLine.setPosition(0, 0);
                    cardLine.update(0, 0, 0, 0, Align.center);
                } else {
                    cardLine.setPosition(0, App.landscapeMode ? -16 : -96);
                    cardLine.update(5 * cs.w, 0, cs.w + 8, 0, Align.center);
                }
                break;
            case "b":
                // Side placements offset the line from the player by Player.expectedHW plus half a
                // card width. The offset goes right with left alignment for b, l, tl and bl, and
                // left with right alignment for r, tr and br. The t placement puts the line below
                // the player, and an unknown code adds the line without positioning it.
                cardLine.setPosition(Player.expectedHW + cs.sHW, -20);
                cardLine.update(cs.hw, 0, cs.w, 0, Align.left);
                break;
            case "t":
                cardLine.setPosition(0, -(Player.expectedHH + cs.sHH + 20));
                cardLine.update(cs.hw, 0, cs.w, 0, Align.center);
                break;
            case "l":
                cardLine.setPosition(Player.expectedHW + cs.xsHW, 0);
                cardLine.update(cs.hw, 0, cs.w, 0, Align.left);
                break;
            case "tl":
            case "bl":
                cardLine.setPosition(Player.expectedHW + cs.xsHW, -20);
                cardLine.update(cs.hw, 0, cs.w, 0, Align.left);
                break;
            case "r":
                cardLine.setPosition(-(Player.expectedHW + cs.xsHW), 0);
                cardLine.update(cs.hw, 0, cs.w, 0, Align.right);
                break;
            case "tr":
            case "br":
                cardLine.setPosition(-(Player.expectedHW + cs.xsHW), -20);
                cardLine.update(cs.hw, 0, cs.w, 0, Align.right);
                break;
            default:
                break;
        }
    }

    public void setBandName(String bandName) {
        // Any earlier band name is removed first, so a repeated call replaces it and a null or
        // empty name just clears it.
        if (bandNameContainer != null) {
            bandNameContainer.remove();
            bandNameContainer = null;
        }
        if (bandName != null && bandName.length() > 0) {
            VisLabel bandNameLabel = new VisLabel(bandName, "xx-large");
            bandNameLabel.getColor().set(0xffff88ff);
            bandNameLabel.setPosition(0, 0, Align.center);

            bandNameContainer = new Group();
            bandNameContainer.addActor(bandNameLabel);
            PCCardLine firstLine = getLines().getFirst();

            float x = firstLine.getX();
            // x starts at the first line's x and moves by cs.sHW: it subtracts for r, tr and br
            // and adds for l, tl and bl. The label sits 8 below that line.
            switch (getPlacement()) {
                case "tr":
                case "br":
                case "r":
                    x -= cs.sHW;
                    break;
                case "tl":
                case "bl":
                case "l":
                    x += cs.sHW;
                    break;
            }

            bandNameContainer.setPosition(x, firstLine.getY() - 8);
            addActor(bandNameContainer);
            // Starts at quarter scale and grows to full size over half a second.
            bandNameContainer.setScale(.25f);
            bandNameContainer.addAction(Actions.scaleTo(1, 1, .5f));
        }
    }

    @Override
    public void applyIconPosition() {
        super.applyIconPosition();
        Actor a = getIconImage();
        // The icon is centred at x 0 and y = 40 - Player.expectedHH, after the base class has done
        // its own positioning.
        if (a != null) a.setPosition(0, 40 - Player.expectedHH, Align.center);
    }
}
