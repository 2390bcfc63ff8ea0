/*
 * Shows a vertical strip of symbol images that moves down by velocity pixels each frame, wrapping
 * every image that passes the bottom back to the top with a new symbol. spin sets how many wraps
 * remain and which ids should land. act counts the wraps down, and on the last one stores an
 * offset that the next act uses to snap the images onto their start rows. reelStatusChange gets
 * true when a spin starts and false when the count reaches zero; here it does nothing, so
 * subclasses can override it.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

public class Reel extends Group {

	private int remainingStops;
	private int velocity;
	private byte[] expectedIds;
	private Image[] images;
	private float startY;
	private Drawable[] symbols;
	private float deltaY = 0f;
	private float finishY;
	private float reelHeight;

	public Reel(final Drawable[] slotSymbols, final int reelCap, final float scale,
			final float symbolPadding) {
		this.symbols = slotSymbols;
		this.images = new Image[reelCap];

		for (int i = 0; i < images.length; i++) {
			final Drawable symbol = symbols[(int) (Math.random() * symbols.length)];
			images[i] = new Image(symbol);
			images[i].setOrigin(Align.center);
			images[i].setScale(scale);
			this.addActor(images[i]);
		}

		// With reelCap 5 and padding 150: startY is 300, finishY is -450, the height is 750, and
		// the images are centred at 300, 150, 0, -150 and -300.
		this.startY = (reelCap / 2) * symbolPadding;
		this.finishY = startY - reelCap * symbolPadding;
		this.reelHeight = startY - finishY;

		for (int i = 0; i < images.length; i++) {
			images[i].setPosition(0, startY - i * symbolPadding, Align.center);
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (remainingStops <= 0) {
			if (deltaY != 0) {
				for (Image image : images) {
					image.setY(image.getY() + deltaY);
				}
				deltaY = 0f;
			}
			return;
		}

		for (Image image : images) {
			float y = image.getY() - velocity;
			final float originY = image.getOriginY();

			if (y + originY <= finishY) {
				int newDrawableId = -1;
				final int currentIndex = images.length / 2;
				// An expected id j is chosen when the stops left, less half the reel, equal the
				// slot j places back from the middle, wrapping below zero. Otherwise the symbol is
				// random.
				for (int j = 0; j < expectedIds.length; j++) {
					int k = currentIndex - j;
					if (k < 0) {
						k += images.length;
					}
					if (remainingStops - images.length / 2 == k) {
						newDrawableId = expectedIds[j];
						break;
					}
				}

				if (newDrawableId < 0)
					newDrawableId = (int) (Math.random() * symbols.length);

				image.setDrawable(symbols[newDrawableId]);
				image.setSize(symbols[newDrawableId].getMinWidth(), symbols[newDrawableId].getMinHeight());
				image.setOrigin(Align.center);

				// Compensate for the origin change caused by the new symbol's size
				final float shiftOnOx = (originY - image.getOriginY());
				y += reelHeight + shiftOnOx;
				remainingStops--;

				if (remainingStops == 0) {
					// The offset lines the last wrapped image up with startY once spinning stops.
					deltaY = startY - y - image.getOriginY();
					reelStatusChange(false);
				}
			}
			image.setY(y);
		}
	}

	public void spin(final int remainingStops, final int velocity, byte[] expectedIds) {
		this.expectedIds = expectedIds;
		this.remainingStops = remainingStops;
		if (remainingStops > 0)
			reelStatusChange(true);
		this.velocity = velocity;
	}

	public void reelStatusChange(boolean spinning) {
		// do nothing here.
	}
}
