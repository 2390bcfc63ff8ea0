/*
 * Stores regions in a map keyed by the base class's keys, and builds each one as a texture with
 * linear filtering from the given pixmap. Remote bytes are fetched through RemoteContentUtil and
 * decoded into a pixmap. Freeing the cache disposes each stored texture.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.util.RemoteContentUtil;

import java.util.HashMap;
import java.util.Map;

public class TextureCacheImpl extends TextureCache {

	protected final Map<String, TextureRegion> cachedRegion = new HashMap<String, TextureRegion>();

	protected void loadExternalImage(String url, final ArgCallback<Pixmap> closure) throws Exception {
		RemoteContentUtil.getContent(url, new ArgCallback<byte[]>() {
			@Override
			public void call(byte[] bytes) throws Exception {
				Pixmap pixmap = null;

				// Missing bytes or a failed decode both pass a null pixmap on, which the base
				// class turns into an error texture.
				if (bytes != null) {
					try {
						pixmap = new Pixmap(bytes, 0, bytes.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				closure.call(pixmap);
			}
		});
	}

	@Override
	protected TextureRegion getCachedRegion(String key) {
		return cachedRegion.get(key);
	}

	@Override
	protected TextureRegion putCachedRegion(String key, Pixmap pixmap) {
		// The texture copies the pixmap's pixels, which lets cacheTexture dispose the pixmap
		// afterwards.
		Texture texture = new Texture(pixmap);
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		TextureRegion region = new TextureRegion(texture);
		cachedRegion.put(key, region);
		return region;
	}

	@Override
	public void dispose() {
		for (TextureRegion region : cachedRegion.values()) {
			region.getTexture().dispose();
		}
	}

}
