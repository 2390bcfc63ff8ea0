/*
 * Draws one player as a scene2d group: an avatar centred in a fixed-size box, a level badge and a
 * rotated crown on circles around it, a shortened name label, and a balance label with a currency
 * icon. The constructor builds and places every child. Each setter compares with the stored value
 * and updates only the child it affects. Balance setters re-run setBalancePosition with the
 * remembered code so the icon and the text stay lined up. The static applyPosition places any
 * actor around a box centre using the bit-coded position scheme below.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class Player extends Group {
    /**
     * Position codes pack three fields that are combined with |: bits 0x30 pick the side of the
     * avatar, the low nibble picks a vertical step in fractions of textHeight, and bits 0xc0 pick
     * label text alignment. Zero means top, centre and middle, so POS_BOTTOM | POS_V_LOWER is
     * 0x12.
     */
    public static final int POS_TOP = 0x00;
    public static final int POS_BOTTOM = 0x10;
    public static final int POS_LEFT = 0x20;
    public static final int POS_RIGHT = 0x30;
    public static final int POS_H_LEFT = 0x40;
    public static final int POS_H_CENTER = 0x00;
    public static final int POS_H_RIGHT = 0x80;
    public static final int POS_V_UPPER = 0x01;
    public static final int POS_V_UPPER_X2 = 0x03;
    public static final int POS_V_UPPER_X3 = 0x05;
    public static final int POS_V_MIDDLE = 0x00;
    public static final int POS_V_LOWER = 0x02;
    public static final int POS_V_LOWER_X2 = 0x04;
    public static final int POS_V_LOWER_X3 = 0x06;
    public static final int POS_V_UPPER_HALF = 0x07;
    public static final int POS_V_LOWER_HALF = 0x08;

    /**
     * These are static ints computed once at class initialisation, so assigning avatarSize later
     * does not update avatarHSize or the expected sizes below.
     */
    public static int avatarSize = 76;
    public static int avatarHSize = avatarSize / 2;
    public static int textHeight = 26;
    public static int avatarBorderSize = 6;

    /**
     * With the defaults, expectedW = 76 + 26 = 102 and expectedH = 76 + 2 * (26 + 6) = 140, giving
     * a centre of (51, 70); the group is sized to this box and all placement measures from its
     * centre.
     */
    public static int expectedW = avatarSize + textHeight;
    public static int expectedH = avatarSize + 2 * (textHeight + avatarBorderSize);
    public static int expectedHW = expectedW / 2;
    public static int expectedHH = expectedH / 2;


    private long playerId;
    private String fullName;
    private boolean isMale;
    private String avatar;
    private long score;
    private byte level;
    private long chipBalance;
    private long starBalance;
    private boolean isOwner;
    private VisImage ownerIcon;
    private VisImage currencyIcon;
    private VisImage levelImage;
    private VisLabel fullNameLabel;
    private VisLabel chipBalanceLabel;
    private VisLabel starBalanceLabel;
    private VisImage avatarImage;
    /**
     * Last code passed to setBalancePosition, kept so balance setters can lay the label out again
     * after its text width changes.
     */
    private int balancePosition;

    public Player(long playerId, String fullName, boolean isMale, String avatar, long score, byte level, long chipBalance, long starBalance, boolean isOwner) {
        this.playerId = playerId;
        this.fullName = fullName;
        this.isMale = isMale;
        this.avatar = avatar;
        this.score = score;
        this.level = level;
        this.chipBalance = chipBalance;
        this.starBalance = starBalance;
        this.isOwner = isOwner;

        this.ownerIcon = new VisImage("ic_crown");
        // The icon is chosen from the current player's currency only once, here; a later currency
        // change does not swap it.
        this.currencyIcon = new VisImage(App.getCPlayer().getCurrency() == App.CURRENCY_CHIP ? "ic_coin" : "ic_star");
        this.currencyIcon.setSize(22, 22);
        this.levelImage = new VisImage(App.getLevelDrawable(level));

        this.fullNameLabel = createLabel(getShortenFullName(), 0xffffffff);
        this.chipBalanceLabel = createLabel(StringUtil.formatMoney(chipBalance), 0xf5ce29ff);
        this.starBalanceLabel = createLabel(StringUtil.formatMoney(starBalance), 0xf5ce29ff);
        this.avatarImage = App.instance.tc.createAvatarImage(this.avatar, App.getDrawable("player96border"), 5);
        this.avatarImage.setSize(avatarSize, avatarSize);

        this.addActor(avatarImage);
        this.addActor(fullNameLabel);
        this.addActor(levelImage);
        this.addActor(ownerIcon);
        this.addActor(currencyIcon);
        // Both balance labels are kept and updated, but only the one for the current currency is
        // attached to the group.
        if(App.getCPlayer().getCurrency() == App.CURRENCY_CHIP) {
            this.addActor(chipBalanceLabel);
        } else {
            this.addActor(starBalanceLabel);
        }
        this.setSize(expectedW, expectedH);

        // A negative level hides the badge.
        this.levelImage.setVisible(this.level >= 0);
        this.ownerIcon.setVisible(this.isOwner);

        float originX = this.expectedHW;
        float originY = this.expectedHH;
        this.avatarImage.setPosition(originX, originY, Align.center);

        this.levelImage.setOrigin(Align.center);
        // Radius 38 + 2 = 40 at -45 degrees gives an offset of about (28.3, -28.3), so the badge
        // sits at the avatar's lower right.
        float radius = this.avatarHSize + 2;
        this.levelImage.setPosition(originX + radius * MathUtils.cos(-(float)Math.PI / 4), originY + radius * MathUtils.sin(-(float)Math.PI / 4), Align.center);


        this.ownerIcon.setOrigin(Align.center);
        this.ownerIcon.setRotation(45.0f);
        // Radius 38 + 20 = 58 at 135 degrees gives an offset of about (-41, 41): the crown sits at
        // the upper left, tilted 45 degrees.
        radius = this.avatarHSize + 20;
        this.ownerIcon.setPosition(originX + radius * MathUtils.cos((float)Math.PI * 3 / 4), originY + radius * MathUtils.sin((float)Math.PI * 3 / 4), Align.center);
        this.setNamePosition(POS_BOTTOM | POS_V_UPPER);
        this.setBalancePosition(POS_BOTTOM | POS_V_LOWER);
    }

    /**
     * Adds offsets to the origin in three steps: side, vertical step, then label alignment. For
     * POS_BOTTOM | POS_V_UPPER from (51, 70), y = 70 - (38 + 6 + 26) = 0, then + 13 = 13.
     * POS_BOTTOM | POS_V_LOWER gives -13, which is below the group's box. Halves and quarters use
     * integer division, so 26 / 4 steps by 6.
     */
    public static void applyPosition(Actor actor, int position, float originX, float originY) {
        float x = originX;
        float y = originY;
        int alignHelper = 0, alignLabel = 0;
        switch (position & 0x30) {
            case POS_TOP:   y += avatarHSize + avatarBorderSize + textHeight; alignHelper = Align.center; break;
            case POS_BOTTOM: y -= avatarHSize + avatarBorderSize + textHeight; alignHelper = Align.center; break;
            // Side placement moves x by 51 + 12 = 63 and anchors the actor's near edge, so the
            // text grows away from the avatar.
            case POS_LEFT:  x -= expectedHW + 12; alignHelper = Align.right; break;
            case POS_RIGHT: x += expectedHW + 12; alignHelper = Align.left; break;
        }
        // Nibble values not listed, including 0, leave y unchanged.
        switch (position & 0xf) {
            case POS_V_UPPER: y += textHeight / 2; break;
            case POS_V_LOWER: y -= textHeight / 2; break;
            case POS_V_UPPER_X2: y += textHeight / 2; y += textHeight / 2; break;
            case POS_V_LOWER_X2: y -= textHeight / 2; y -= textHeight / 2; break;
            case POS_V_UPPER_X3: y += textHeight / 2; y += textHeight / 2; y += textHeight / 2; break;
            case POS_V_LOWER_X3: y -= textHeight / 2; y -= textHeight / 2; y -= textHeight / 2; break;
            case POS_V_UPPER_HALF: y += textHeight / 4; break;
            case POS_V_LOWER_HALF: y -= textHeight / 4; break;
        }
        // Text alignment is applied only to labels. For any other actor alignLabel stays 0 and the
        // setAlignment call is skipped.
        switch(position & 0xc0) {
            case POS_H_LEFT: if(actor instanceof VisLabel) alignLabel  = Align.left; break;
            case POS_H_RIGHT: if(actor instanceof VisLabel) alignLabel  = Align.right; break;
            case POS_H_CENTER:
            default: if(actor instanceof VisLabel) alignLabel  = Align.center; break;
        }

        if(alignLabel != 0) ((VisLabel)actor).setAlignment(alignLabel);
        // With alignHelper, (x, y) is the actor's vertical centre, and its horizontal centre,
        // right edge or left edge.
        actor.setPosition(x, y, alignHelper);
    }

    public void setNamePosition(int position) {
        applyPosition(this.fullNameLabel, position, this.expectedHW, this.expectedHH);
    }

    /**
     * applyPosition rebuilds each label's position from scratch, so repeated calls do not add up
     * the shift applied below. Then the icon is put 15 px left of the centred label's left edge,
     * and the label is moved 6 px past the icon's right edge. With the 22 px icon, the label ends
     * up 13 px right of its centred spot.
     */
    public void setBalancePosition(int position) {
        this.balancePosition = position;
        applyPosition(this.chipBalanceLabel, position, this.expectedHW, this.expectedHH);
        applyPosition(this.starBalanceLabel, position, this.expectedHW, this.expectedHH);
        VisLabel balanceLabel = (App.getCPlayer().getCurrency() == App.CURRENCY_CHIP ? this.chipBalanceLabel : this.starBalanceLabel);
        this.currencyIcon.setPosition(balanceLabel.getX() - this.currencyIcon.getWidth() / 2 - 4, balanceLabel.getY() + balanceLabel.getHeight() / 2 - 1, Align.left);
        balanceLabel.setX(this.currencyIcon.getX() + this.currencyIcon.getWidth() + 6);
    }

    private String getShortenFullName() {
        // Names longer than 12 characters become their first 10 plus "...". A 13-character name
        // shows as 13 characters, and a 12-character name is left unchanged.
        return (fullName.length() > 12 ? fullName.substring(0, 10) + "..." : fullName);
    }

    private VisLabel createLabel(String text, int color) {
        VisLabel label = new VisLabel(text, "small");
        label.setHeight(textHeight);
        label.getColor().set(color);
        return label;
    }

    public long getPlayerId() {
        return playerId;
    }

    public void setPlayerId(long playerId) {
        // playerId, isMale and score are only stored; no child actor shows them.
        if(this.playerId == playerId) return;
        this.playerId = playerId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        // The stored name must be non-null here, since equals is called on it.
        if(this.fullName.equals(fullName)) return;
        this.fullName = fullName;
        this.fullNameLabel.setText(getShortenFullName());
    }

    public boolean isMale() {
        return isMale;
    }

    public void setMale(boolean male) {
        if(this.isMale == male) return;
        isMale = male;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        if(this.avatar.equals(avatar)) return;
        this.avatar = avatar;
        App.instance.tc.changeAvatarImage(this.avatarImage, this.avatar, App.getDrawable("player96border"), 5);
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        if(this.score == score) return;
        this.score = score;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        if(this.level == level) return;
        this.level = level;
        // For a negative level the old drawable is kept and the badge is only hidden.
        if(level >= 0) this.levelImage.setDrawable(App.getLevelDrawable(level));
        this.levelImage.setVisible(this.level >= 0);
    }

    public long getChipBalance() {
        return chipBalance;
    }

    public void setChipBalance(long chipBalance) {
        if(this.chipBalance == chipBalance) return;
        this.chipBalance = chipBalance;
        this.chipBalanceLabel.setText(StringUtil.formatMoney(this.chipBalance));
        // pack resizes the label to its new text before the re-layout, so the centring and the
        // icon offset use the new width.
        this.chipBalanceLabel.pack();
        setBalancePosition(this.balancePosition);
    }

    public long getStarBalance() {
        return starBalance;
    }

    public void setStarBalance(long starBalance) {
        if(this.starBalance == starBalance) return;
        this.starBalance = starBalance;
        this.starBalanceLabel.setText(StringUtil.formatMoney(this.starBalance));
        this.starBalanceLabel.pack();
        setBalancePosition(this.balancePosition);
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        if(this.isOwner == owner) return;
        isOwner = owner;
        this.ownerIcon.setVisible(this.isOwner);
    }

    public long getCurrentCurrencyBalance() {
        // Reads the global currency setting at each call, not the setting used when this group was
        // built.
        return App.getCPlayer().getCurrency() == App.CURRENCY_CHIP ? chipBalance : starBalance;
    }

    public static String determineAvatar(String avatar, short builtinIndex) {
        // A null or empty avatar becomes a built-in image path; for example, index 3 gives
        // UI.imageUrl + "/avatar/builtin3.png".
        return avatar == null || avatar.isEmpty() ? UI.imageUrl + "/avatar/builtin" + builtinIndex + ".png" : avatar;
    }

    public VisLabel getChipBalanceLabel() {
        return chipBalanceLabel;
    }

    public VisLabel getStarBalanceLabel() {
        return starBalanceLabel;
    }

    public void fade() {
        // Animates the whole group's alpha to 0.5 over half a second; unfade animates it back to
        // 1.
        this.addAction(Actions.alpha(0.5f, 0.5f));
    }

    public void unfade() {
        this.addAction(Actions.alpha(1f, 0.5f));
    }

    public void highlightWinPlayer(String effectName, float duration) {
        ParticleEffectActor effectActor = new ParticleEffectActor(effectName, App.getAtlas());
        // The effect grows from 0 to full size in 0.5 s, holds for duration seconds, shrinks in
        // 0.5 s, then removes itself, for duration + 1 s in total. Its emitter sits at the group
        // centre (51, 70).
        effectActor.addAction(Actions.sequence(Actions.scaleTo(0, 0), Actions.scaleTo(1, 1, 0.5f), Actions.delay(duration), Actions.scaleTo(0, 0, 0.5f), Actions.removeActor()));
        effectActor.getEffect().setPosition(this.expectedHW, this.expectedHH);
        this.addActor(effectActor);
    }
}
