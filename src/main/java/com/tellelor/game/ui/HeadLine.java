/*
 * A clipped strip that scrolls one text line at a time from right to left over a background image.
 * Lines come from a server list shared per path with a five-minute expiry, or from pushLine, whose
 * queued lines go before the next listed one. The constructor fetches or reuses the list through
 * App.instance.submit and posts startAnimation; each label, once it has left the strip, calls
 * startAnimation again, so the strip keeps cycling while it has a stage. Lines with a URL get
 * their own color and open that URL when clicked.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HeadLine extends ClipGroup {
	/**
	 * Shared by every HeadLine and keyed by path, so widgets showing the same path fetch once per
	 * expiry. A widget that finds no lines yet fetches too: its own reply starts its scroll.
	 */
	private static final Map<String, LinesCache> cache = new HashMap<String, LinesCache>();	
	/**
	 * SPACING is the gap in pixels after each line; SPEED is the scroll rate in pixels per second.
	 */
	static private final float SPACING = 64;
	static private final float SPEED = 160;
	
	private LinesCache linesCache;
	/**
	 * Lines from pushLine waiting to be shown; every access locks the list itself.
	 */
	private final LinkedList<Line> requestedLines = new LinkedList<>();
	
	/**
	 * True while a label is scrolling, which keeps startAnimation from starting a second one.
	 */
	private boolean started;
	private int colorWithoutUrl = Color.WHITE.toIntBits();
	/**
	 * Colors are RGBA8888 ints handed to Color.set.
	 */
	private int colorWithUrl = 0x0FE50FFF;
	private VisImage bg;
	/**
	 * Next index into the shared list, wrapped to 0 when it runs past the end.
	 */
	private int lineIndex = 0;
	/**
	 * startAnimation adds actors, so it is posted to the render thread from other threads.
	 */
	private final Runnable animationStarter = new Runnable() {
		public void run() {
			startAnimation();
		}
	};
	
	public static class LinesCache {
		public String url;
		public ArrayList<Line> lines;
		public long expireTime;
		
		/**
		 * loaded is posted to the render thread once the reply is in.
		 */
		public synchronized void reload(final Runnable loaded) throws Exception {
			// A missing connectivity helper means the fetch is tried anyway; with no network the
			// expiry is left unchanged, so the next widget tries again.
			if (App.instance.getConnectivityHelper() != null && !App.instance.getConnectivityHelper().isNetworkConnected())
				return;
			App.instance.loadUrl(url, new ArgCallback<String>() {
				@Override
				public void call(String ret) throws Exception {
					// A null or empty reply keeps the previous lines; a good one replaces them
					// with its child nodes' content and url fields, shuffled. loaded is posted
					// either way.
					if (ret != null && !ret.isEmpty()) {
						List<DicNode> nodes = new Dic(new StringReader(ret)).getChildList();
						lines = new ArrayList<>(nodes.size());
						for (DicNode node: nodes) {
							Line line = new Line();								
							line.content = node.getString("content");
							line.url = node.getString("url");
							lines.add(line);
						}
						Collections.shuffle(lines);
					}
					Gdx.app.postRunnable(loaded);
				}
			});
			// Expiry counts from when the request is issued, not from the reply: 300000 ms is five
			// minutes.
			expireTime = System.currentTimeMillis() + 300000; //5min			
		}
	}

	public static class Line {
		public String content;
		public String url;
	}

	public int getColorWithUrl() {
		return colorWithUrl;
	}

	public void setColorWithUrl(int colorWithUrl) {
		this.colorWithUrl = colorWithUrl;
	}

	public int getColorWithoutUrl() {
		return colorWithoutUrl;
	}

	public void setColorWithoutUrl(int colorWithoutUrl) {
		this.colorWithoutUrl = colorWithoutUrl;
	}

	public HeadLine(final String path) {
		super();
		
		bg = new VisImage("title_bg");
		addActor(bg);

		//load from server
		App.instance.submit(new Runnable() {
			public void run() {
				HeadLine.this.linesCache = cache.get(path);
				if (linesCache == null) {
					linesCache = new LinesCache();
					linesCache.url = App.instance.getServerHttpURL() + "/list_head_lines.jsp?p=" + path;
					cache.put(path, linesCache);
				}
				
				// Reloads when expired or never loaded. The starter is posted right after as well,
				// so cached lines start at once; startAnimation does nothing until lines and a
				// stage exist and no label is scrolling.
				if (linesCache.expireTime < System.currentTimeMillis() || linesCache.lines == null) {
					try {						
						linesCache.reload(animationStarter);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				
				Gdx.app.postRunnable(animationStarter);
			}
		});
	}
	
	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		bg.setSize(getWidth(), getHeight());
	}
	
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// Joining a stage starts the scroll if lines are already there; removal passes null and
		// starts nothing.
		startAnimation();
	}
	
	public void removeBackground() {
		bg.setDrawable((Drawable)null);
	}
	
	private void startAnimation() {
		if (!started && getStage() != null && linesCache != null && linesCache.lines != null) {
			Line nextLine = null;
			synchronized (requestedLines) {
				if (!requestedLines.isEmpty())
					nextLine = requestedLines.removeFirst();
			}
			
			// Queued lines come first; otherwise the list is walked round-robin, and an empty list
			// shows nothing until a line is pushed.
			if (nextLine == null) {
				if (linesCache.lines.size() <= 0) //nothing to show
					return;
				if (lineIndex >= linesCache.lines.size())
					lineIndex = 0;
				nextLine = linesCache.lines.get(lineIndex);
				lineIndex++;
			}

			started = true;

			final String content = nextLine.content;
			final String url = nextLine.url;
			VisLabel label = new VisLabel(content, "b-small");

			float width = getWidth();
			float height = getHeight();
			float contentWidth = label.getWidth() + SPACING;
			
			// The label starts with its left edge on the right border, moves its own width plus
			// SPACING, then the full strip width, both at SPEED, so it has fully left before the
			// next line starts; a 200-pixel label in an 800-pixel strip takes 1.65 s plus 5 s.
			label.setPosition(width, height / 2, Align.left);
			label.addAction(Actions.sequence(
					Actions.moveBy(-contentWidth, 0, contentWidth / SPEED),
					Actions.moveBy(-(width), 0, width / SPEED),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							started = false;
							startAnimation();
						}}), 
					Actions.removeActor()));
			addActor(label);

			if (url != null && !url.isEmpty()) {
				label.getColor().set(getColorWithUrl());
				UI.addClickCallback(label, new Callback() {
					public void call() throws Exception {
						App.openCustomizedURI(url);
					}
				});
			} else
				label.getColor().set(getColorWithoutUrl());
		}
	}
	
	/**
	 * Calls startAnimation while holding the queue lock; Java locks are reentrant, so its own
	 * block on the queue does not stall. If a line is scrolling, the pushed one waits for it.
	 */
	public void pushLine(String content, String url) {
		synchronized (requestedLines) {
			Line l = new Line();
			l.content = content;
			l.url = url;
			requestedLines.add(l);
			startAnimation();
		}
	}
	
	/**
	 * Preferred size is the background drawable's minimum size.
	 */
	public float getPrefHeight() {
		return bg.getDrawable().getMinHeight();
	}
	
	public float getPrefWidth() {
		return bg.getDrawable().getMinWidth();
	}

	public VisImage getBg() {
		return bg;
	}
}
