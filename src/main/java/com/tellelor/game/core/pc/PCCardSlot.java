/*
 * Lays out one seat's card lines and an optional status icon inside a scene2d group, driven by a
 * one-letter placement code ("b", "r", "l", "t", "c"). Lines sit in an ordered list whose index
 * decides their layout and child position. setPlacement detaches every line, re-adds it through
 * applyPosition and then repositions the icon. setIcon reads placement, so placement has to be set
 * before an icon is shown. animateFold moves the first line's cards into another line in three
 * chained animation phases.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.ParticleEffectActor;
import com.tellelor.game.ui.Player;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.LinkedList;
import java.util.List;

public class PCCardSlot extends Group {
    private String icon;
    private Group iconGroup;
    private VisImage iconImage;
    /**
     * One-letter layout code read by applyPosition, applyIconPosition and setIcon; it stays null
     * until setPlacement runs.
     */
    private String placement;
    /**
     * Order matters: index 0 is the main line (full scale at bottom placement, and the source of
     * animateFold), and each index picks its own layout.
     */
    private LinkedList<PCCardLine> lines = new LinkedList<>();
    /**
     * Shared sprite metrics that supply every size and offset used for layout.
     */
    public final PCCardSprite<PCCard> cs;
    private boolean centeredIcon;


    /**
     * Creates the requested number of empty lines; they are not positioned until setPlacement
     * runs.
     */
    public PCCardSlot(PCCardSprite<PCCard> cs, byte lines, boolean centeredIcon){
        this.cs = cs;
        for (byte i = 0; i < lines; i++)
            addCardLine(createCardLine());
        this.centeredIcon = centeredIcon;
    }

    public PCCardLine createCardLine(){
        return new PCCardLine(cs);
    }


    public void addCardLine(PCCardLine line){
        // Removing first keeps a line from being listed twice and moves an already owned line to
        // the end.
        removeCardLine(line);
        lines.add(line);
        // With an icon present, the line goes just before the last child, so the icon group (added
        // last by setIcon) keeps drawing on top.
        if (iconImage == null)
            addActor(line);
        else
            addActorAt(getChildren().size - 1, line);

    }

    /**
     * Returns the first match, scanning lines in order, or null when no line has the id.
     */
    public PCCard findCard(byte id){
        for (PCCardLine line : lines){
            PCCard card = line.findCard(id);
            if (card != null)
                return card;
        }
        return null;
    }

    public void removeCardLine(PCCardLine line){
        // Only lines this slot owns are detached from their parent; any other line is ignored.
        if (getCardLineIndex(line) >= 0){
            line.remove();
            lines.remove(line);
        }
    }

    /**
     * Matches by identity, not equals, and returns -1 when the line is absent.
     */
    public int getCardLineIndex(PCCardLine line){
        int i = 0;
        for (PCCardLine other : lines){
            if (line == other)
                return i;
            i++;
        }
        return -1;
    }


    public PCCardLine getCardLine(byte index){
        // Out-of-range indexes give null instead of throwing.
        if (index >= 0 && index < lines.size())
            return lines.get(index);
        return null;
    }

    /**
     * Detaches and forgets every line, unlike clearCards, which empties the lines but keeps them.
     */
    public void clearCardLine(){
        for (PCCardLine line : lines)
            line.remove();
        lines.clear();
    }

    public void clearCards(){
        for (PCCardLine line : lines)
            line.clearCards();
    }

    public void clearFocusedCards(){
        for (PCCardLine line : lines) {
            line.clearFocusedCards();
        }
    }

    public void clearCardState(){
        for (PCCardLine line : lines) {
            line.clearCardState();
        }
    }

    protected void applyPosition(byte lineIndex, PCCardLine line) {
        float scale = placement != null && placement.equals("b") && lineIndex == 0? 1f : cs.sScale;
        line.setScale(scale);
        int dmHW = Player.expectedHW;
        int dmHH = Player.expectedHH;

        if (placement.equals("b")){
            // Bottom lines go to child index 0, under every other child.
            addActorAt(0, line);
            // s is a third of the width the screen has beyond its minimum; clientWidth 1400 with
            // minW 1100 gives s = 100.
            float s = (App.clientWidth - App.minW) / 3f;
            if (lineIndex == 3)
                line.update(cs.hw * 5, 0, cs.hw + 16, 0, Align.center);
            else
                line.update(App.minW * 0.72f + 2 * s, 0, lineIndex == 0 ? cs.w : cs.hw + 16, 0, Align.left);
            line.setPosition(lineIndex == 3 ? App.minW / 2f + s - dmHW - 8: dmHW + cs.hw, (lineIndex == 1? 2 : lineIndex) * cs.h * 0.3f - Player.textHeight);

        }else{
            // Other placements keep child order equal to line order.
            addActorAt(lineIndex, line);
            switch (placement){
                case "r":
                    if (lineIndex == 0) {
                        line.setPosition(-(dmHW + cs.sHW), 0);
                        line.update(0, 0, 0, 0, Align.center, true);
                    } else {
                        // Lines after the first stack downward below the avatar, 24 units lower
                        // for each further line.
                        line.setPosition(dmHW - cs.sHW, -(dmHH + cs.sHH) - (lineIndex - 1) * 24);
                        line.update(cs.hw * 7, 0, cs.hw + 16, 0, Align.right);
                    }
                    break;
                case "l":{
                    if (lineIndex == 0) {
                        line.setPosition(dmHW + cs.sHW, 0);
                        line.update(0, 0, 0, 0, Align.center, true);
                    } else {
                        line.setPosition(-(dmHW - cs.sHW), -(dmHH + cs.sHH) - (lineIndex - 1) * 24);
                        line.update(cs.hw * 7, 0, cs.hw + 16, 0, Align.left);
                    }
                    break;
                }
                case "t": {
                    if (lineIndex == 0) {
                        line.setPosition(dmHW + cs.sHW, 0);
                        line.update(0, 0, 0, 0, Align.center, true);
                    } else {
                        line.setPosition(0, -(dmHH + cs.sHH) - (lineIndex - 1) * 24);
                        line.update(cs.hw * 7, 0, cs.hw + 16, 0, Align.center);
                    }
                    break;
                }
                case "c":{
                    if (lineIndex == 0) {
                        line.setPosition(0, 0);
                        line.update(0, 0, 0, 0, Align.center, true);
                    }
                    break;
                }
            }
        }
    }

    public void applyIconPosition() {
        if (centeredIcon || placement.equals("c")) {
            iconGroup.setPosition(0, 0, Align.center);
            return;
        }

        switch (placement){
            case "t":{
                iconGroup.setPosition(lines.get(1).getX(), -(Player.expectedHH + iconImage.getHeight() / 2f - 24), Align.center);
                break;
            }
            case "b":{
                PCCardLine line = lines.get(0);
                float x = line.getX() - cs.hw + iconImage.getWidth() / 2 + 4;
                float y = line.getY() + cs.hh + iconImage.getHeight() / 2 + 4;
                iconGroup.setPosition(x, y, Align.center);
                break;
            }
            case "l":
                iconGroup.setPosition(-Player.expectedHW + iconImage.getWidth() / 2, -(Player.expectedHH + iconImage.getHeight() / 2f - 24), Align.left);
                break;
            // The default covers "r" and any other code: the icon goes to the right side.
            default:
                iconGroup.setPosition(Player.expectedHW - iconImage.getWidth() / 2, -(Player.expectedHH + iconImage.getHeight() / 2f - 24), Align.right);
        }
    }

    /**
     * Replaces any current icon, and a null or empty name just removes it. Failures while building
     * go to App.handleException and leave no animation queued.
     */
    public void setIcon(String icon, byte animationStyle, boolean bandRemove) {
        this.icon = icon;

        if (iconGroup != null) {
            iconGroup.remove();
            iconGroup = null;
        }
        if (iconImage != null) {
            iconImage.remove();
            iconImage = null;
        }

        if (this.icon == null || this.icon.isEmpty()) {
            return;
        }

        try {
            iconGroup = new Group();
            iconImage = new VisImage(App.getDrawable(this.icon));
            iconImage.setTouchable(Touchable.disabled);
            iconImage.setOrigin(Align.center);
            iconImage.setPosition(0, 0, Align.center);
            iconGroup.addActor(iconImage);
            // Centre placement adds a decoration: a particle effect behind the image for
            // "full_band", otherwise a background image added after the image and shifted down.
            if (placement.equals("c")){
                if (icon.equals("full_band")) {
                    ParticleEffectActor effectActor = new ParticleEffectActor("effects/star_explosion.p", App.getAtlas());
                    effectActor.getEffect().setPosition(0, 0);
                    iconGroup.addActorAt(0, effectActor);
                } else {
                    VisImage bg = new VisImage("c_slot_status_bg");
                    bg.setOrigin(Align.center);
                    bg.setPosition(0, -iconImage.getHeight() / 2 + 8, Align.center);
                    iconGroup.addActor(bg);
                }
            }
            // Added last, so the insert-before-last rule in addCardLine keeps lines beneath it.
            addActor(iconGroup);
            applyIconPosition();
        }catch (Exception e){
            App.handleException(e);
            return;
        }

        SequenceAction action = new SequenceAction();
        // Style 1 grows from 0.2 to full size over 0.5 s; any other style drops in from 4x with a
        // bounce.
        if (animationStyle == 1){
            action.addAction(Actions.scaleTo(0.2f, 0.2f));
            action.addAction(Actions.scaleTo(1f, 1f, 0.5f));
        }else {
            action.addAction(Actions.scaleTo(4, 4));
            action.addAction(Actions.scaleTo(1, 1, 0.5f, Interpolation.bounceOut));
        }

        // In centre placement, or when bandRemove is false, the icon holds 2.5 s, shrinks over 0.5
        // s and removes itself, so it lasts about 3.5 s after its entry; otherwise it stays.
        if (placement.equals("c") || !bandRemove){
            action.addAction(Actions.delay(2.5f));
            action.addAction(Actions.scaleTo(0, 0, 0.5f));
            action.addAction(Actions.removeActor());
        }

        iconGroup.addAction(action);
    }

    /**
     * The arguments go to atan2 swapped, so the result is measured from the +y axis toward +x, in
     * degrees within -180..180: (1, 0) gives 90 and (0, 1) gives 0.
     */
    public float getAngle(float x, float y){
        return (float) ((float) Math.atan2(x, y) * 180f / Math.PI);
    }

    public void animateFold(PCCardLine trashLine) {
        Vector2 start = trashLine.localToStageCoordinates(new Vector2(0, 0));
        final PCCardLine trashedCardLine = lines.get(0);
        // A snapshot, so the list stays fixed while the cards move to trashLine.
        final List<PCCard> cards = new LinkedList<>();
        for (PCCard card : trashedCardLine.getCards())
            cards.add(card);

        start = trashedCardLine.stageToLocalCoordinates(start);
        // y is negated, so 0 means trashLine is straight below and 90 means straight to the right.
        final float angle = getAngle(start.x, -start.y);
        float foldedAngle = angle;
        // Folds the angle into -90..90, since a card turned by 180 degrees looks the same: 135
        // becomes -45.
        if (foldedAngle > 270){
            foldedAngle -= 360;
        }else if (foldedAngle > 90){
            foldedAngle -= 180;
        }else if (foldedAngle < -270){
            foldedAngle += 360;
        }else if (foldedAngle < -90){
            foldedAngle += 180;
        }
        final float finalAngle = foldedAngle;
        Runnable turnCards = new Runnable() {
            @Override
            public void run() {
                Runnable trashCards = new Runnable() {
                    @Override
                    public void run() {
                        for (PCCard card : cards)
                            trashLine.addCard(card, -1, false);
                        trashLine.alignElements(false);
                        for (PCCard card : cards)
                            card.targetR = finalAngle + (float)Math.random() * 16 - 8;
                        trashLine.animateReturn(PCTable.moveDuration);
                        // Cards leave trashLine after the delay of 2 passed to App.schedule.
                        App.schedule(new Runnable() {
                            @Override
                            public void run() {
                                for (PCCard card : cards)
                                    trashLine.removeCard(card);
                            }
                        }, 2);
                    }

                };
                // Each card tilts 120 degrees away from the fold angle, with 45 degrees taken back
                // when that passes 90: finalAngle 30 with no jitter gives -90, and finalAngle 10
                // gives -110, then -65.
                for (PCCard card : cards){
                    float a = finalAngle + (float) (Math.random() * 16f) - 8f;
                    if (finalAngle >= 0f) {
                        card.targetR = a - 120f;
                        if (Math.abs(card.targetR) > 90f)
                            card.targetR += 45f;
                    }
                    else {
                        card.targetR = a + 120f;
                        if (Math.abs(card.targetR) > 90f)
                            card.targetR -= 45f;
                    }
                    // Only the first card gets the callback, so phase three is handed over once;
                    // with no cards it runs directly below.
                    card.animateReturn(0.2f, trashCards);
                    trashCards = null;
                }
                if (trashCards != null)
                    trashCards.run();
            }
        };
        for (PCCard card : cards){
            card.targetX = 0;
            // Same hand-over for phase two: only the first card carries it, and an empty line runs
            // it at once.
            card.animateReturn(0.2f, turnCards);
            turnCards = null;
        }
        if (turnCards != null)
            turnCards.run();
    }

    /**
     * Returns the live list, not a copy; editing it bypasses the child ordering kept by
     * addCardLine.
     */
    public LinkedList<PCCardLine> getLines() {
        return lines;
    }

    public String getIcon() {
        return icon;
    }

    public String getPlacement() {
        return placement;
    }

    /**
     * Each line is detached before applyPosition re-adds it at its own index, which keeps child
     * order in step with list order.
     */
    public void setPlacement(String placement) {
        this.placement = placement;
        byte index = 0;
        for (PCCardLine line : lines){
            line.remove();
            applyPosition(index, line);
            index++;
        }
        if (iconImage != null)
            applyIconPosition();
    }

    public boolean isCenteredIcon() {
        return centeredIcon;
    }

    public Actor getIconGroup() {
        return iconGroup;
    }

    public Actor getIconImage() {
        return iconImage;
    }
}
