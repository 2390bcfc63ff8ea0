package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardSprite;
import com.tellelor.util.StringUtil;

/**
 * Slot sprites.
 * 
 */
public class SlotSprite extends PCCardSprite<PCCard> {
	public final TextureAtlas atlas;
	private String drawableName;
	private int numOfDrawable;

	public SlotSprite(TextureAtlas atlas, String name, float originX,
			float originY, float space, int numOfDrawable) {
		this.atlas = atlas;
		this.drawableName = name;
		this.numOfDrawable = numOfDrawable;
		// Sprite dimensions come from frame 0, so that region must exist in the atlas.
		TextureRegion region = getRegion(0);
		init(region.getRegionWidth(), region.getRegionHeight(), originX,
				originY, originY, space);
	}

	@Override
	public TextureRegion getRegion(int field) {
		// Region names follow "pc_" + name + "@" + the index in "00" form. For example, index 7 of
		// "fruit" looks up "pc_fruit@07".
		return atlas.findRegion("pc_" + drawableName + "@"
				+ StringUtil.format(field, "00"));
	}

	@Override
	public PCCard createCard(byte field, boolean faceUp) {
		return new PCCard(field, faceUp) {
			@Override
			protected TextureRegionDrawable getDrawable(byte field,
					boolean faceUp) {
				// Face-down or unknown cards use the frame after the last symbol
				int frame = field >= 0 && faceUp ? field : SlotSprite.this.numOfDrawable;
				TextureRegion region = SlotSprite.this.getRegion(frame);
				return new TextureRegionDrawable(region);
			}
		};
	}

	/**
	 * Generate drawables from this sprite.
	 */
	public Drawable[] getDrawables() {
		// Only frames 0 to numOfDrawable - 1 are included. The frame at numOfDrawable, used for
		// face-down cards, is left out.
		Drawable[] slices = new Drawable[numOfDrawable];
		for (int i = 0; i < slices.length; i++) {
			slices[i] = new TextureRegionDrawable(getRegion(i));
		}
		return slices;
	}
}
