/*
 * Keeps one texture region per key so that bundled images and images fetched from URLs are loaded
 * once and shared. Internal images load at once under the lock, while external requests for the
 * same key are queued as callbacks so that only the first starts a download. The finished pixmap
 * is scaled or clipped on the render thread and handed to the subclass to store. Failed keys are
 * remembered and answered with the shared "error" drawable. The image and avatar helpers wrap all
 * of this by setting a widget's drawable from the callback.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Ellipse;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.drawable.DrawableFactory;
import com.tellelor.game.drawable.PlayerAvatarDrawable;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TextureCache implements Disposable {

	/**
	 * Keys whose load failed; they are answered with the error region at once and never retried.
	 */
	protected final Set<String> failedKeys = new HashSet<String>();

	/**
	 * Callbacks waiting on a download in flight. Each list is removed as a whole when its load
	 * ends, so an empty or absent list means nothing is loading.
	 */
	protected final Map<String, List<TextureCallback>> loadingImageByKey = new HashMap<String, List<TextureCallback>>();

	public interface TextureCallback {
		public void done(TextureRegion textureRegion);
	}

	protected abstract TextureRegion getCachedRegion(String key);

	protected abstract TextureRegion putCachedRegion(String key, Pixmap pixmap);

	/**
	 * Takes ownership of the pixmap: every path disposes it. The image is redrawn only when both
	 * sizes are positive and it must be clipped or is larger than the target. For a 200x150 image
	 * with target 96x96 it is stretched to 96x96, while a 50x50 image without clip is kept as is.
	 */
	protected TextureRegion cacheTexture(String key, Pixmap pixmap, int width, int height, boolean clip) {
		Pixmap newPixmap;

		if (width > 0 && height > 0 && (clip || (pixmap.getWidth() > width || pixmap.getHeight() > height))) {
			// Clipping clears pixels to transparent, so it needs a format with alpha.
			Pixmap.Format format = clip ? Pixmap.Format.RGBA8888 : pixmap.getFormat();

			newPixmap = new Pixmap(width, height, format);
			newPixmap.drawPixmap(pixmap,
					0, 0, pixmap.getWidth(), pixmap.getHeight(),
					0, 0, newPixmap.getWidth(), newPixmap.getHeight());

			pixmap.dispose();

			if (clip) {
				clipPixmap(newPixmap);
			}
		} else {
			newPixmap = pixmap;
		}

		TextureRegion region = putCachedRegion(key, newPixmap);

		// The subclass has built its texture from the pixmap by now, so the pixmap is no longer
		// needed.
		newPixmap.dispose();

		return region;
	}

	private TextureRegion getErrorRegion() {
		TextureRegionDrawable errorRegion = (TextureRegionDrawable) App.getDrawable("error");
		return errorRegion.getRegion();
	}

	public TextureRegion getInternal(String name) {
		// The "I" prefix keeps internal keys apart from external keys, which start with "E".
		String key = "I" + name;

		synchronized(this) {
			if (failedKeys.contains(key)) return getErrorRegion();

			TextureRegion region = getCachedRegion(key);
			if (region != null) return region;

			Pixmap pixmap = new Pixmap(Gdx.files.internal("img/" + name));

			return cacheTexture(key, pixmap, 0, 0, false);
		}
	}

	public void getExternal(final String url, final TextureCallback callback, final int width, final int height, final boolean clip) {
		if (url == null || url.isEmpty()) {
			callback.done(getErrorRegion());

			return;
		}

		// With clip on, width 96 and url "a.png", the key is "EC96a.png".
		final String key = "E" + (clip ? "C" : "") + width + StringUtil.nvl(url, "");

		boolean firstCall = false;

		synchronized(this) {
			if (failedKeys.contains(key)) {
				callback.done(getErrorRegion());

				return;
			}

			TextureRegion region = getCachedRegion(key);

			if (region != null) {
				callback.done(region);

				return;
			}

			List<TextureCallback> callbackList = loadingImageByKey.get(key);

			if (callbackList == null) {
				callbackList = new LinkedList<TextureCallback>();
				loadingImageByKey.put(key, callbackList);
			}

			// Only the caller that finds the list empty starts the download; later callers just
			// wait in the list.
			firstCall = callbackList.isEmpty();

			callbackList.add(callback);
		}

		// The download runs outside the lock, so the list is the only record of the pending load.
		if (!firstCall) return;

		App.instance.submit(new Runnable() {
			@Override
			public void run() {
				try {
					String loadUrl = url.trim();

					if (loadUrl.substring(0, 2).equals("//")) {
						loadUrl = "http:" + loadUrl;
					}

					if (!loadUrl.substring(0, 4).equals("http")) {
						// Any URL not starting with "http" is treated as a path under UI.cdn.
						loadUrl = UI.cdn + url;
					}

					loadExternalImage(loadUrl, new ArgCallback<Pixmap>() {
						@Override
						public void call(final Pixmap pixmap) {
							// Texture work is moved to the render thread through postRunnable,
							// since it needs the GL context.
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									loadExternalImageCompleted(key, pixmap, width, height, clip);
								}
							});
						}
					});
				} catch (Exception e) {
					e.printStackTrace();

					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							synchronized(TextureCache.this) {
								putErrorTexture(key);
							}
						}
					});
				}
			}
		});
	}

	protected abstract void loadExternalImage(String url, ArgCallback<Pixmap> closure) throws Exception;

	/**
	 * Runs on the render thread. A null pixmap, or an error while caching, marks the key failed so
	 * that waiting callbacks still get a region.
	 */
	protected void loadExternalImageCompleted(String key, Pixmap pixmap, int width, int height, boolean clip) {
		TextureRegion region = null;

		synchronized(this) {
			if (pixmap == null) {
				putErrorTexture(key);
				return;
			}

			try {
				region = cacheTexture(key, pixmap, width, height, clip);
				notifyLoadingCompleted(key, region);
			} catch (Exception e) {
				e.printStackTrace();

				putErrorTexture(key);
			}
		}
	}

	/**
	 * Callers hold the lock; this records the failure and then answers every waiting callback with
	 * the error region.
	 */
	private void putErrorTexture(String key) {
		Gdx.app.log("TC", "Loading image " + key + " failed");

		failedKeys.add(key);
		notifyLoadingCompleted(key, getErrorRegion());
	}

	private void notifyLoadingCompleted(String key, TextureRegion region) {
		// Callbacks are run while the lock is held, and only after their list has been removed.
		List<TextureCallback> list = loadingImageByKey.remove(key);

		if (list != null) for (TextureCallback callback : list) {
			callback.done(region);
		}

	}

	public VisImage createExternalImage(String url, final DrawableFactory drawableFactory, int width, int height) {
		return createExternalImage(url, drawableFactory, width, height, false);
	}

	public VisImage createExternalImage(String url, final DrawableFactory drawableFactory, int width, int height, boolean clip) {
		return createExternalImage(url, drawableFactory, width, height, width, height, clip);
	}

	public VisImage createExternalImage(String url, final DrawableFactory drawableFactory, int width, int height, final int prefWidth, final int prefHeight, boolean clip) {
		// The fixed preferred size keeps the layout steady when the "empty" placeholder is swapped
		// for the loaded image.
		VisImage image = new VisImage("empty") {
			@Override
			public float getPrefWidth() {
				return prefWidth;
			}

			@Override
			public float getPrefHeight() {
				return prefHeight;
			}
		};

		changeExternalImage(image, url, drawableFactory, width, height, clip);

		return image;
	}

	public void changeExternalImage(final VisImage image, String url, final DrawableFactory drawableFactory, int width, int height, boolean clip) {
		TextureCallback callback = new TextureCallback() {
			@Override
			public void done(TextureRegion textureRegion) {
				Drawable drawable = new TextureRegionDrawable(textureRegion);

				if (drawableFactory != null) {
					drawable = drawableFactory.create(drawable);
				}

				image.setDrawable(drawable);
			}
		};

		getExternal(url, callback, width, height, clip);
	}

	public void changeExternalImageButton(final VisImageButton button, String url, int width, int height, boolean clip) {
		TextureCallback callback = new TextureCallback() {
			@Override
			public void done(TextureRegion textureRegion) {
				button.getStyle().imageUp = new TextureRegionDrawable(textureRegion);
			}
		};

		getExternal(url, callback, width, height, clip);
	}

	/**
	 * Only the first suffix that ends the URL is replaced; "a?sz=64" becomes "a?sz=96", and other
	 * URLs come back unchanged.
	 */
	public static String correctAvatarUrl(String url) {
		String[] tobeReplaced = {"?width=64&height=64", "?sz=64"};
		String[] replacer = {"?width=96&height=96", "?sz=96"};
		for (int i = 0; i < tobeReplaced.length; ++i) {
			String suffix = tobeReplaced[i];
			if (url.endsWith(suffix)) {
				String replacement = replacer[i];
				return url.substring(0, url.length() - suffix.length()) + replacement;
			}
		}

		return url;
	}

	/**
	 * Wraps each loaded texture in a PlayerAvatarDrawable with the same border and border size.
	 */
	static class PlayerAvatarDrawableFactory implements DrawableFactory {

		private Drawable border;
		private int borderSize;

		public PlayerAvatarDrawableFactory(Drawable border, int borderSize) {
			this.border = border;
			this.borderSize = borderSize;
		}

		@Override
		public Drawable create(Drawable texture) {
			return new PlayerAvatarDrawable(texture, border, borderSize);
		}
	}

	public VisImage createAvatarImage(String url, Drawable border, int borderSize) {
		url = correctAvatarUrl(url);

		DrawableFactory factory = new PlayerAvatarDrawableFactory(border, borderSize);
		// The placeholder is wrapped by the same factory, so the border already shows before the
		// avatar loads.
		Drawable dummy = factory.create(App.getDrawable("empty"));

		VisImage image = new VisImage(dummy);

		changeExternalImage(image, url, factory, 96, 96, true);

		return image;
	}

	public VisImageButton createAvatarButton(String url, String style) {
		VisImageButton button = new VisImageButton(style);

		url = correctAvatarUrl(url);

		changeExternalImageButton(button, url, 80, 80, true);

		return button;
	}

	public void changeAvatarImage(VisImage image, String url, Drawable border, int borderSize) {
		url = correctAvatarUrl(url);

		changeExternalImage(image, url, new PlayerAvatarDrawableFactory(border, borderSize), 128, 128, true);
	}

	public void changeAvatarImageButton(VisImageButton button, String url) {
		url = correctAvatarUrl(url);

		changeExternalImageButton(button, url, 96, 96, true);
	}

	public static void clipPixmap(Pixmap pixmap) {
		// Without blending, drawing a fully transparent pixel replaces the old one; with blending
		// it would leave the pixel unchanged.
		pixmap.setBlending(Pixmap.Blending.None);

		int width = pixmap.getWidth();
		int height = pixmap.getHeight();
		int halfWidth = width / 2;
		int halfHeight = height / 2;

		Ellipse ellipse = new Ellipse(halfWidth, halfHeight, width, height);

		// Only the top-left quadrant is scanned. Each test on the mirrored point clears four
		// symmetric pixels. For 96x96, point (0,0) mirrors to (95,95), which lies outside the
		// ellipse centred at (48,48), so all four corners are cleared.
		for (int y = 0; y < halfHeight; y++) {
			for (int x = 0; x < halfWidth; x++) {
				int mirrorX = width - x - 1;
				int mirrorY = height - y - 1;

				if (!ellipse.contains(mirrorX, mirrorY)) {
					pixmap.drawPixel(x, y, 0x00000000);
					pixmap.drawPixel(x, mirrorY, 0x00000000);
					pixmap.drawPixel(mirrorX, y, 0x00000000);
					pixmap.drawPixel(mirrorX, mirrorY, 0x00000000);
				}
			}
		}
	}

}
