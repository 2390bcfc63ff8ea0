package com.tellelor.game.core.playingcard;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardSprite;
import com.tellelor.util.StringUtil;

/**
 * The 52 card faces "pc_card@00" to "pc_card@51", indexed by card id (see CardUtil), and the back
 * "pc_card@52".
 */
public class PlayingCardSprite extends PCCardSprite<PCCard> {
    public static final int CARD_COUNT = 52;
    public final TextureAtlas atlas;

    public PlayingCardSprite(TextureAtlas atlas, float largeScale, float normalScale, float smallScale, float extraSmallScale) {
        this.atlas = atlas;
        // Card sizes come from the first face.
        TextureRegion region = getRegion(0);
        init(region.getRegionWidth(), region.getRegionHeight(), largeScale, normalScale, smallScale, extraSmallScale);
    }

    @Override
    public TextureRegion getRegion(int index) {
        return atlas.findRegion("pc_card@" + StringUtil.format(index, "00"));
    }

    @Override
    public PCCard createCard(byte id, boolean faceUp) {
        return new PCCard(id, faceUp) {
            @Override
            protected TextureRegionDrawable getDrawable(byte id, boolean faceUp) {
                // Face-down and unknown cards show the back.
                return new TextureRegionDrawable(getRegion(id >= 0 && faceUp ? id : CARD_COUNT));
            }
        };
    }

    /**
     * One face per card id, without the back.
     */
    public Drawable[] getDrawables() {
        Drawable[] faces = new Drawable[CARD_COUNT];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = new TextureRegionDrawable(getRegion(i));
        }
        return faces;
    }
}
