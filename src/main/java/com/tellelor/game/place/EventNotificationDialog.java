/*
 * Shows event posts grouped by category in two scrolling panels. The constructor requests the
 * data, and the reply fills the ordered category map and rebuilds the category buttons. Pressing a
 * category lists its posts on the left. Clicking a post shows its full text on the right, with a
 * join button when it carries a link. Until a post is chosen, the right panel holds a rotating
 * light ray behind a logo. The logo texture is owned by this dialog and freed when it is replaced
 * or when the dialog leaves the stage.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.DataReloadable;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.OpenUrlCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.NakedDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class EventNotificationDialog extends NakedDialog implements DataReloadable {
	/**
	 * Configured in layoutUI so that exactly one category button is checked at a time.
	 */
	private ButtonGroup categoriesButtonGroup = new ButtonGroup<>();
	private VisImage logo;
	private Texture logoTexture;
	private LinkedList<String> categories = new LinkedList<String>();
	private int categoriesNumber = 0;
	private int postsNumber = 0;
	/**
	 * Scale of the right panel relative to the left one; 1.15 makes it 15% larger in both width
	 * and height.
	 */
	private final float sizeDifference = 1.15f;
	private final float leftSize;
	/**
	 * A LinkedHashMap keeps categories in the order the server sent them; updateLayout relies on
	 * its first key being the first category.
	 */
	private LinkedHashMap<String, LinkedList<Posts>> contents = new LinkedHashMap<>();
	private VisTable leftTable = new VisTable();
	private VisTable rightTable = new VisTable();
	private VisTable categoryTable = new VisTable();

	public EventNotificationDialog() {
		// 40% of the client width, truncated to a whole number.
		this.leftSize = (int) (0.4 * App.clientWidth);
		// The request is sent from the constructor, and the reply fills the panels later through
		// updateLayout.
		reloadData();
	}

	@Override
	protected void layoutUI(boolean orientationChanged) {
		// left panel background
		VisImage leftBackground = new VisImage(App.getDrawable("dialog_titled"));
		addToRoot(leftBackground, false);
		leftBackground.setPosition(-350, 0, Align.center);
		leftBackground.setSize(leftSize, 375f);
		addActor(leftBackground);
		// right panel background
		VisImage rightBackground = new VisImage(App.getDrawable("dialog_titled"));
		// The right panel overlaps the left by 40 pixels. Because it is 15% taller, shifting it
		// down by 7.5% of the left height (half the extra 15%) centres it vertically against the
		// left panel.
		rightBackground.setPosition(leftBackground.getX() + leftBackground.getWidth() - 40,
				leftBackground.getHeight() * -0.07499999f, Align.left);
		rightBackground.setSize(leftBackground.getWidth() * sizeDifference, leftBackground.getHeight() * sizeDifference);

		addToRoot(rightBackground, false);
		// close button
		VisImageButton closeButton = App.createCirclePurpleButton("ic_close", new Callback() {
			@Override
			public void call() {
				hide();
			}
		});
		// Puts the close button at the right panel's top-right edge, 40 pixels below its top.
		closeButton.setPosition(rightBackground.getX() + rightBackground.getWidth(), rightBackground.getY() + rightBackground.getHeight() - 40f,
				Align.bottom);
		addToRoot(closeButton, true);

		categoriesButtonGroup.setMaxCheckCount(1);
		categoriesButtonGroup.setMinCheckCount(1);

		categoryTable.defaults().pad(12).uniformX();
		categoryTable.setPosition(leftBackground.getX() + leftBackground.getWidth() / 2,
				leftBackground.getHeight() / 2 + 80f, Align.center);

		ScrollPane scrolledLeftPane = new ScrollPane(leftTable);
		scrolledLeftPane.setSize(leftBackground.getWidth(), leftBackground.getHeight() - 20);
		scrolledLeftPane.setPosition(leftBackground.getX(), leftBackground.getY() + 10f, Align.bottomLeft);
		addToRoot(scrolledLeftPane, true);

		rightTable.defaults().pad(12);

		// Fills the right panel with the placeholder before any post is selected.
		resetRightTable();

		ScrollPane scrolledRightPane = new ScrollPane(rightTable);
		scrolledRightPane.setSize(rightBackground.getWidth() - 20, rightBackground.getHeight() - 20);
		scrolledRightPane.setPosition(rightBackground.getX() + 10, rightBackground.getY() + 10, Align.bottomLeft);
		addToRoot(scrolledRightPane, true);

		addActor(categoryTable);
		setPosition(App.clientHW - 200, App.clientHH);

	}

	/**
	 * Shows the placeholder: a light ray rotating once every 3 seconds behind the logo. Each call
	 * loads a new logo texture and frees the one before.
	 */
	private void resetRightTable() {
		if (rightTable != null) {
			rightTable.clear();
		}
		Group group = new Group();

		final VisImage bg = new VisImage(App.getDrawable("hs_light_ray"));
		bg.setPosition(0, 0, Align.center);
		// Spins 360 degrees every 3 seconds forever; the origin is set to the image centre so it
		// turns about itself.
		bg.addAction(Actions.forever(Actions.rotateBy(360, 3)));
		bg.setOrigin(Align.center);
		group.addActor(bg);

		// The old texture is freed before a new one is loaded, so each call keeps only one logo
		// texture alive.
		if (logoTexture != null) {
			logoTexture.dispose();
		}
		logoTexture = App.loadInternalTexture("logo", "png");
		logo = new VisImage(logoTexture);
		logo.setPosition(0, 0, Align.center);
		group.addActor(logo);

		rightTable.add(group);

	}

	/**
	 * The logo texture is freed when the dialog leaves the stage.
	 */
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// A null stage means the dialog was removed, so its texture is released.
		if (stage == null && logoTexture != null) {
			logoTexture.dispose();
		}
	}

	/**
	 * Non-touchable actors, such as the backgrounds, are set to Touchable.disabled so touches pass
	 * through them to the scroll panes and buttons.
	 */
	public void addToRoot(Actor actor, boolean touchable) {
		addActor(actor);
		if (!touchable) {
			actor.setTouchable(Touchable.disabled);
		}
	}

	@Override
	public void reloadData() {
		try {
			App.send(new OutboundMessage("SHOW_EVENT_NOTIFICATION"), new ResponseProcessor() {
				@Override
				public void process(InboundMessage inbound) throws Exception {
					// A reload replaces everything read before.
					categories.clear();
					contents.clear();
					// The wire layout is: a byte category count and that many category names, then
					// a byte post count and six fields per post, in the order read below.
					categoriesNumber = inbound.readByte();
					for (int i = 0; i < categoriesNumber; i++) {
						String category = inbound.readString();
						categories.add(category);
						contents.put(category, new LinkedList<Posts>());
					}
					postsNumber = inbound.readByte();
					for (int i = 0; i < postsNumber; i++) {
						String category = inbound.readString();
						System.out.println(category);
						String title = inbound.readString();
						String createdStr = inbound.readAscii();
						String content = inbound.readString();
						String preview = inbound.readString();
						// Read so that later fields stay aligned, then only stored on the post.
						String ignoreField = inbound.readString();
						// Each post is filed under the category name it carries.
						contents.get(category).add(new Posts(category, title, createdStr, content, preview, ignoreField));
					}
					updateLayout();
				}
			}, true, true);
		} catch (Exception e) {
			App.handleException(e);
		}

	}

	private void updateLayout() {
		categoryTable.clearChildren();
		categoriesButtonGroup.clear();
		for (final String category : contents.keySet()) {
			final VisTextButton button = App.createTextButton(category.toUpperCase(), "btn_event", new Callback() {
				@Override
				public void call() {
					updateTablePosts(category);
				}
			});
			button.setSize(170f, 47);
			categoryTable.add(button).size(176f, 47f);
			categoriesButtonGroup.add(button);
			// Shows the posts of the first category in map order, which is the first one the
			// server sent.
			updateTablePosts(contents.entrySet().iterator().next().getKey());
		}

	}

	private void updateTablePosts(String category) {
		leftTable.clear();
		resetRightTable();
		LinkedList<Posts> groupPosts = contents.get(category);
		int numberPosts = groupPosts.size();
		if (groupPosts != null) {
			for (int i = 0; i < numberPosts; i++) {
				final Posts posts = groupPosts.get(i);
				VisTable containPost = new VisTable();

				containPost.setBackground(getBackgroundTable(i));

				String title = posts.title;
				// Titles longer than 36 characters are cut to 33 characters plus "...", giving 36
				// in total.
				if (title.length() > 36)
					title = title.substring(0, 33) + "...";
				VisLabel name = new VisLabel(title, "b-small");
				name.setWrap(true);
				containPost.add(name).growX().left().row();

				VisLabel createdStr = new VisLabel(posts.createdStr, "tiny");
				containPost.add(createdStr).growX().padTop(20f).left().top();
				App.addClickCallback(containPost, new Callback() {
					@Override
					public void call() {
						reloadRightPanel(posts);
					}
				});
				// Row height splits 300 pixels among up to three visible rows: one post gives 300,
				// two give 150, and three or more give 100 each. Further rows scroll.
				leftTable.add(containPost).padLeft(-20).size(leftSize - 60, 300 / (numberPosts > 2 ? 3 : (numberPosts > 1 ? 2 : 1))).top().row();
			}
		}
	}

	private void reloadRightPanel(Posts posts) {
		// The selected post takes the place of the placeholder, so its logo texture is freed.
		if (logoTexture != null) {
			logoTexture.dispose();
		}
		rightTable.clear();
		String title = posts.title;
		VisLabel name = new VisLabel(title, "b-medium", new Color(Color.RED));
		name.setWrap(true);
		rightTable.add(name).growX().center().row();
		String content = posts.content;
		VisLabel label = new VisLabel(content, "medium");
		label.setWrap(true);
		rightTable.add(label).left().padTop(30).growX().row();
		// A join button appears only when the preview field has non-blank text; that text is the
		// URL passed to OpenUrlCallback.
		if (posts.preview.trim().length() > 0) {
			VisTextButton button = App.createTextButton(App.getString("JOIN_THE_EVENT"), "btn_green", new OpenUrlCallback(posts.preview));
			button.setSize(200f, 61);
			rightTable.add(button).padTop(30);
		}
	}

	private String getBackgroundTable(int i) {
		// Alternates row backgrounds starting with the even style at index 0.
		return (i % 2 == 0) ? "table_row_even" : "table_row_odd";
	}

}
