/*
 * Maps chip denominations to sprites and splits an amount into chips. `init` must run once with
 * the atlas before any `Chip` is built or `divide` is called, because both read the static tables
 * it fills. Each chip then shows the sprite for its denomination and currency row.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Chip extends VisImage {
	public static int chipW;
	public static int chipH;
	/**
	 * Holds two rows, one per currency index `cc`; each row holds one sprite per entry of
	 * `chipValues`.
	 */
	public static Sprite[][] chipSprite = new Sprite[2][];
	public static int[] chipValues;
	public static Map<Integer, Integer> chipIndexes;
	public int denomination;

	public static void init(TextureAtlas atlas) {
		chipValues = new int[] {
			1, 2, 5, 10, 20, 50,
			100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000,
			200000, 500000, 1000000, 2000000, 5000000, 10000000, 20000000, 50000000, 100000000, 200000000, 500000000
		};

		chipIndexes = new HashMap<>();

		for (int i = 0; i < chipSprite.length; i++) {
			chipSprite[i] = new Sprite[chipValues.length];
		}
		for (int i = 0; i < chipValues.length; i++) {
			for (int j = 0; j < chipSprite.length; j++) {
				// Every denomination in a row gets a sprite from the same region, `"currency" +
				// j`; only the currency index changes the image.
				chipSprite[j][i] = atlas.createSprite("currency" + j);
			}
			chipIndexes.put(chipValues[i], i);
		}

		chipW = (int) chipSprite[0][0].getWidth();
		chipH = (int) chipSprite[0][0].getHeight();
	}

	public Chip(int denom, int cc) {
		// `denom` must be one of `chipValues`; any other value has no entry in `chipIndexes`.
		super(chipSprite[cc][chipIndexes.get(denom)]);
		denomination = denom;
		setOrigin(Align.center);
	}

	/**
	 * Greedy split from the largest chip down, kept in descending order by the `LinkedHashMap`.
	 * For example, 1,250,000 gives 1,000,000×1, 200,000×1 and 50,000×1. Zero or a negative value
	 * gives an empty map.
	 */
	public static Map<Integer, Integer> divide(long value) {
		Map<Integer, Integer> counts = new LinkedHashMap<>();
		for (int i = chipValues.length - 1; i >= 0; i--) {
			int chip = chipValues[i];
			int n = (int) (value / chip);
			if (n > 0) counts.put(chip, n);
			value -= (long) n * chip;
			if (value <= 0) break;
		}
		return counts;
	}
}
