/*
 * Supplies slot symbol images from a texture atlas, both as card sprites and as a plain drawable
 * array for reels. Region names are built from a fixed prefix, the sprite name and the index
 * formatted with the pattern "00". Frames 0 to numOfDrawable - 1 are the symbols, and frame
 * numOfDrawable serves face-down or negative ids. The constructor sizes the sprite from frame 0.
 */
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

	public SlotSprite(TextureAtlas atlas, String name, float largeScale,
			float normalScale, float extraSmallScale, int numOfDrawable) {
		this.atlas = atlas;
		this.drawableName = name;
		this.numOfDrawable = numOfDrawable;
		// Frame 0 sets the base size, so it must exist in the atlas; if the lookup returns null,
		// getRegionWidth throws.
		TextureRegion region = getRegion(0);
		init(region.getRegionWidth(), region.getRegionHeight(), largeScale,
				normalScale, normalScale, extraSmallScale);
	}

	@Override
	public TextureRegion getRegion(int index) {
		// findRegion returns null when no region has the built name.
		return atlas.findRegion("pc_" + drawableName + "@"
				+ StringUtil.format(index, "00"));
	}

	@Override
	public PCCard createCard(byte id, boolean faceUp) {
		return new PCCard(id, faceUp) {
			@Override
			protected TextureRegionDrawable getDrawable(byte id,
					boolean faceUp) {
				// Face-down or unknown cards use the frame after the last symbol
				int frame = id >= 0 && faceUp ? id : SlotSprite.this.numOfDrawable;
				TextureRegion region = SlotSprite.this.getRegion(frame);
				return new TextureRegionDrawable(region);
			}
		};
	}

	/**
	 * Generate drawables from this sprite.
	 */
	public Drawable[] getDrawables() {
		// Holds only the symbol frames 0 to numOfDrawable - 1; the extra face-down frame is left
		// out.
		Drawable[] slices = new Drawable[numOfDrawable];
		for (int i = 0; i < slices.length; i++) {
			slices[i] = new TextureRegionDrawable(getRegion(i));
		}
		return slices;
	}
}
