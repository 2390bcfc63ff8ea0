/*
 * Base class for every screen in a scene2d UI whose screens form a parent chain, from the root
 * down to the current one. createUI builds a fresh Group of header buttons around a root table.
 * resizeUI positions that group and calls the subclass's layoutUI to fill the table. open posts
 * doOpen to the render thread, which rebuilds this UI and hands it to UI.changePlace. close walks
 * back to the nearest parent that has UI, rebuilding it and playing the opposite transition. The
 * class also keeps a chat unread badge, shows ribbon and notification labels, replays debug
 * commands, and asks the server for the last path on reload.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.DataReloadable;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ExitCallback;
import com.tellelor.game.callback.IMCallback;
import com.tellelor.game.callback.ManageFriendCallback;
import com.tellelor.game.callback.MenuCallback;
import com.tellelor.game.callback.ShareScreenCallback;
import com.tellelor.game.callback.ShowGuideCallback;
import com.tellelor.game.callback.ShowUIExampleCallback;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.Room;
import com.tellelor.game.core.Zone;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.HeadLine;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses must supply the chat channel, the headline channel and layoutUI; the other hooks
 * default to doing nothing.
 */
public abstract class Place
{
	//	transition
	private String transition;

	/**
	 * Recreated by createUI, cleared and refilled through layoutUI on each resizeUI, then packed
	 * and centred.
	 */
	protected VisTable root;

	/**
	 * Top-level group holding the background, root table, header buttons and transient labels;
	 * null whenever no UI is built, which several methods check before touching widgets.
	 */
	protected Group ui;

	protected Button exitButton;
	protected Button guideButton;
	protected Button chatButton;
	protected Button friendButton;
	protected Button menuButton;
	protected Button imButton;

	/**
	 * Counts broadcast lines that arrived while the chatbox was absent or detached; clicking the
	 * chat button resets it.
	 */
	private int chatUnreadCount = 0;

	public HeadLine headline;

	public ChatBox chatbox;

	/**
	 * The last non-empty batch from processDebugCommand, replayed when the next command splits to
	 * nothing.
	 */
	private java.util.List<String> lastDebugCommands;

	//	parent place
	private Place parent;

	//	place id
	private String id;

	/**
	 * Comes either from setBackground or, lazily, from the app's shared background texture on the
	 * first transition resize.
	 */
	private Image bgImage;

	/**
	 * Only one notification is shown at a time; a new one removes the previous container.
	 */
	private Group notificationContainer;

	/**
	 * The chatbox is created once and then reused, so its channel is the one getChatChannel
	 * returned on first use.
	 */
	public void showChatbox() throws Exception
	{
		if(chatbox == null)
		{
			chatbox = createChatBox();
		}
		chatbox.show();
	}

	public ChatBox createChatBox() throws Exception
	{
		return new ChatBox(getChatChannel());
	}

	public abstract byte getChatChannel();

	public void handleBalanceChange(byte slotId,
			long chipBalance, long starBalance, long chipHoldBalance, long starHoldBalance)
	{
		// sub-classes should override
	}

	public abstract String getHeadLineChannel();

	//	when the place is active
	public void createHandlers() throws Exception {}

	//	when the place is inactive
	public void destroyHandlers() {}

	/**
	 * Called by resizeUI after root has been cleared and before it is packed, so it must add all
	 * of root's children on every call; isTransition is true when called from open or close.
	 */
	protected abstract void layoutUI(boolean isTransition) throws Exception;

	public Place(String id, Place parent)
	{
		this.id = id;
		this.parent = parent;
	}

	public void setBackground(Drawable drawable) {
		bgImage = new Image(drawable);
	}

	/**
	 * Only builds and groups the widgets; nothing is positioned until resizeUI runs, which also
	 * needs these fields to be non-null.
	 */
	public void createUI() throws Exception
	{
		root = new VisTable();

		exitButton = App.createHeaderButton("ic_exit", new ExitCallback());

		guideButton = App.createHeaderButton("ic_help",
				new ShowGuideCallback(getGameName()));

		chatButton = App.createHeaderButton("ic_mail",
				new Callback()
		{
			public void call() throws Exception
			{
				showChatbox();
				// Reset after showing the box, so the badge is hidden while the user reads.
				chatUnreadCount = 0;
				updateChatUnreadCount();
			}
		});
		// The badge starts hidden; updateChatUnreadCount finds it again by the name given here.
		VisLabel label = App.addButtonTip(chatButton, "chatUnreadCount", "");
		label.setVisible(false);

		menuButton = App.createHeaderButton("ic_setting",
				new MenuCallback());

		imButton = App.createHeaderButton("ic_mail",
				new IMCallback(null));
		// The mail badge is shown only when there is at least one unread mail.
		int numberMail = App.getCPlayer().getMailUnreadCount();
		label = App.addButtonTip(imButton, "cplayerMailUnreadCount", String.valueOf(numberMail), true);
		label.setVisible(numberMail > 0);

		friendButton = App.createHeaderButton("ic_friend",
				new ManageFriendCallback());

		ui = new Group();
		ui.addActor(root);
		ui.addActor(exitButton);
		ui.addActor(guideButton);
		ui.addActor(chatButton);
		ui.addActor(menuButton);
		ui.addActor(imButton);
		ui.addActor(friendButton);

		String headlineChannel = getHeadLineChannel();
		// No headline is created for an empty or null channel, so pushHeadLine then does nothing.
		if(headlineChannel != null && !headlineChannel.isEmpty())
		{
			headline = new HeadLine(headlineChannel);
		}
	}

	/**
	 * Besides updating the badge, it blinks the button three times, each time fading to 0.25 alpha
	 * and back over 0.6 s, for 1.8 s in all; it blinks even when the count was just reset to zero.
	 */
	protected void updateChatUnreadCount() {
		if (chatButton == null) {
			return;
		}
		VisLabel label = chatButton.findActor("chatUnreadCount");
		label.setText(String.valueOf(chatUnreadCount));
		label.setVisible(chatUnreadCount > 0);

		chatButton.addAction(Actions.repeat(3,
				Actions.sequence(Actions.alpha(0.25f, 0.3f),
						Actions.alpha(1, 0.3f))));
	}

	/**
	 * Detaches the group from the stage and drops every widget reference; with ui already null, it
	 * only clears the fields again.
	 */
	public void destroyUI()
	{
		if (ui != null) {
			ui.remove();
			ui = null;
		}
		this.root = null;
		this.exitButton = null;
		this.guideButton = null;
		this.chatButton = null;
		this.menuButton = null;
		this.imButton = null;
		this.friendButton = null;
	}

	/**
	 * With a 1280x720 client, the exit button sits left-aligned at (50, 680). The menu button's
	 * right edge is at 1230. Each following button is right-aligned 50 px left of the previous
	 * button's left edge.
	 */
	public void resizeUI(boolean isTransition) throws Exception
	{
		if (ui == null) {
			return;
		}
		//	axis for zone is the center
		ui.setSize(App.clientWidth, App.clientHeight);
		ui.setPosition(App.clientHW, App.clientHH, Align.center);

		//	background layer
		if(isTransition)
		{
			// bgImage is dereferenced below even when isTransition is false, so setBackground or
			// an earlier transition call must already have created it.
			if (bgImage == null) {
				bgImage = new Image(App.instance.bgTexture);
				bgImage.setOrigin(Align.center);
			}
			// Index 0 puts the background behind the root table and buttons.
			ui.addActorAt(0, bgImage);
		}

		//	rotate
		bgImage.setRotation(App.landscapeMode ? 0 : 90);
		bgImage.setPosition(App.clientHW, App.clientHH, Align.center);

		//	screen layer
		exitButton.setPosition(50, App.clientHeight - 40, Align.left);
		menuButton.setPosition(App.clientWidth - 50, App.clientHeight - 40, Align.right);
		imButton.setPosition(menuButton.getX() - 50, App.clientHeight - 40, Align.right);
		friendButton.setPosition(imButton.getX() - 50, App.clientHeight - 40, Align.right);
		guideButton.setPosition(friendButton.getX() - 50, App.clientHeight - 40, Align.right);
		chatButton.setPosition(guideButton.getX() - 50, App.clientHeight - 40, Align.right);

		//	widget layer
		root.clearChildren();

		layoutUI(isTransition);

		//	after layoutUI; set center
		root.pack();
		root.setPosition(App.clientHW, App.clientHH, Align.center);
	}

	/**
	 * The silent path only switches the current place and runs the callback at once, without
	 * rebuilding UI or handlers. Otherwise the visible place's handlers are removed, this UI is
	 * rebuilt and sized, and handlers are created. UI.changePlace then runs the transition and the
	 * callback.
	 */
	protected void doOpen(String transition_, final Callback callback, boolean silent) throws Exception
	{
		if (silent) {
			UI.silentChangePlace(this);

			this.transition = transition_;

			if (callback != null) {
				callback.call();
			}

			return;
		}

		if (UI.currentVisiblePlace != null) {
			UI.currentVisiblePlace.destroyHandlers();
		}

		destroyUI();
		createUI();
		resizeUI(true);
		createHandlers();

		this.transition = transition_;
		UI.changePlace(this, transition_, callback);
	}

	/**
	 * All of doOpen runs later on the render thread via postRunnable, and any exception goes to
	 * App.handleException instead of to the caller.
	 */
	public void open(final String transition_, final Callback callback, boolean silent)
	{
		Gdx.app.postRunnable(new Runnable()
		{
			public void run()
			{
				try
				{
					doOpen(transition_, callback, silent);
				}
				catch(Exception e)
				{
					App.handleException(e);
				}
			}
		});
	}

	/**
	 * Closing a place without a parent exits the application. If the parent has no UI, the parent
	 * is closed in turn, so the walk continues until a place with UI is reached. Each level wraps
	 * the callback: for table, then room without UI, then lobby, the room rebuilds the lobby.
	 * After the transition, the room's UI is destroyed, then the table's, then the caller's
	 * callback runs.
	 */
	public void close(final Callback callback, boolean silent) throws Exception
	{
		if (getParent() == null) {
			Gdx.app.exit();
			return;
		}

		if (silent) {
			UI.silentChangePlace(getParent());

			if (callback != null) {
				callback.call();
			}

			return;
		}

		destroyHandlers();

		Callback innerCallback = new Callback()
		{
			@Override
			public void call() throws Exception
			{
				// This place's widgets are destroyed only after the transition, so they stay
				// visible while it plays.
				destroyUI();
				if (callback != null) {
					callback.call();
				}
			}
		};

		if(!getParent().hasUI()) // if prev place hasn't any ui
		{
			getParent().close(innerCallback, false);
		}
		else
		{
			try
			{
				getParent().destroyUI();
				getParent().createUI();
				getParent().resizeUI(true);
			}
			catch(Exception e)
			{
				App.handleException(e);
			}
			// Outside the try, so a failure creating the parent's handlers propagates to the
			// caller.
			getParent().createHandlers();

			String oppositeTransition = UI.getOppositeTransition(transition);
			UI.changePlace(getParent(), oppositeTransition, innerCallback);
		}
	}

	public boolean hasUI()
	{
		return true;
	}

	/**
	 * Returns the default when the list is null or too short, e.g. index 1 of a one-element list.
	 */
	protected String getArg(List<String> fields, int index, String defaultValue)
	{
		if (fields == null || index >= fields.size()) {
			return defaultValue;
		}
		return fields.get(index);
	}

	/**
	 * A non-negative cmd must match the chatbox's current channel type, while a negative one
	 * accepts any channel. At a non-normal table where the player is seated, senders with no slot
	 * there are dropped. These filters apply only when a chatbox exists; otherwise every message
	 * just counts toward the unread badge.
	 */
	public void showBroadcastMessage(long senderId, String sender, String message, int cmd) throws Exception {
		if (chatbox != null) {
			if (cmd >= 0 && chatbox.currentChannelType != cmd) {
				return;
			}
			//	ignore the message if senderId is out of my view
			if (UI.currentPlace instanceof AbstractGameTable
					&& App.getCPlayer().getTableType() != App.TABLE_TYPE_NORMAL) {
				AbstractGameTable table = (AbstractGameTable) UI.currentPlace;
				if (table.getCPlayerSlotId() >= 0 && table.getSlotByPlayerId(senderId) == null) {
					return;
				}
			}
			chatbox.addLine(senderId, sender, message, false, true);
		}
		if (chatbox == null || chatbox.getParent() == null) {
			chatUnreadCount++;
			updateChatUnreadCount();
		}

		if (chatButton == null) {
			return;
		}

		chatButton.addAction(Actions.repeat(3,
				Actions.sequence(Actions.alpha(0.25f, 0.3f),
						Actions.alpha(1, 0.3f))));
	}

	/**
	 * Input is split on "||" into command lines, and each line is split again into arguments for
	 * debug. Input that splits to an empty list replays the previous batch, and there is nothing
	 * to replay before the first batch.
	 */
	public void processDebugCommand(String command) throws Exception
	{
		java.util.List<String> list;

		list = StringUtil.toStringVector(command,"||");
		if (list.isEmpty()) {
			list = lastDebugCommands;
		} else {
			this.lastDebugCommands = list;
		}
		if(list == null || list.isEmpty())
		{
			return;
		}

		for (String commandLine: list) {
			List<String> args = StringUtil.toStringVector(commandLine);
			if(args == null || args.isEmpty())
			{
				continue;
			}
			debug(args);
		}
	}

	/**
	 * The first argument picks the command, and unknown names are ignored; the caller guarantees
	 * args is non-empty.
	 */
	protected void debug(java.util.List<String> args) throws Exception
	{
		String command = args.get(0);
		switch (command) {
			case "showRibbonMessage":
				debugShowRibbonMessage(args);
				break;

			case "displayNotification":
				debugDisplayNotification(args);
				break;

			case "showUIExample":
				new ShowUIExampleCallback().call();
				break;
		}
	}

	protected void debugShowRibbonMessage(java.util.List<String> args)
	{
		// Without a second argument, a fixed sample sentence is shown.
		showRibbonMessage(getArg(args, 1, "Rồi dập dìu, mùa xuân theo én về, mùa bình thường"));
	}

	protected void debugDisplayNotification(java.util.List<String> args)
	{
		displayNotification(getArg(args, 1, "Rồi dập dìu, mùa xuân theo én về, mùa bình thường"), 640);
	}

	public String getId()
	{
		return id;
	}

	public Place getParent()
	{
		return this.parent;
	}

	public Group getUI()
	{
		return this.ui;
	}

	/**
	 * The label starts just off the left edge at x = -width, slides to the centre in 0.5 s, stays
	 * 2 s, fades 0.5 s and removes itself. There is no null check, so ui must exist.
	 */
	public void showRibbonMessage(String text)
	{
		VisLabel label = new VisLabel(text, VisUI.getSkin().get("ribbon", Label.LabelStyle.class));
		label.setOrigin(Align.center);
		label.setPosition(-label.getWidth(),
				App.clientHH - label.getHeight() / 2);

		SequenceAction sequence = Actions.sequence();
		sequence.addAction(
				Actions.moveTo(App.clientHW - label.getWidth() / 2,
						App.clientHH - label.getHeight() / 2, 0.5f));
		sequence.addAction(Actions.delay(2));
		sequence.addAction(Actions.alpha(0, 0.5f));
		sequence.addAction(Actions.removeActor());
		label.addAction(sequence);

		ui.addActor(label);
	}

	public void reload() {
		try {
			// Iterating over a copy keeps the loop unaffected if a reload changes the dialog map.
			List<NakedDialog> dialogs = new ArrayList<NakedDialog>(NakedDialog.instanceByClass.values());
			for (NakedDialog dialog : dialogs) {
				if (dialog instanceof DataReloadable) {
					((DataReloadable)dialog).reloadData();
				}
			}
		}
		catch (Exception e) {
			App.handleException(e);
		}

		if (App.instance.ws == null) {
			return;
		}

		OutboundMessage msg = new OutboundMessage("GET_LAST_PATH");
		App.send(msg, new ResponseProcessor() {
			@Override
			public void process(InboundMessage reply) throws Exception {
				// The reply is read as an ASCII path followed by a password, in that order.
				String lastPath = reply.readAscii();
				String password = reply.readString();
				String path = lastPath;
				// "Lobby.z1.r1" becomes "z1.r1", which has two parts and means a room;
				// "Lobby.z1.r1.t1" has three and means a table. Fewer than two parts means nothing
				// to navigate to.
				if (path.indexOf("Lobby") == 0) {
					path = path.substring("Lobby".length());
				}
				if (path.indexOf(".") == 0) {
					path = path.substring(1);
				}
				if (path.isEmpty()) {
					return;
				}

				String[] arr = StringUtil.toStringArray(path, ".");
				if (arr.length < 2) {
					return;
				}

				String targetType = (arr.length == 2) ? "room" : "table";
				Place place = UI.currentPlace;
				Lobby lobby = (place == null) ? null : place.findLobby();
				if (lobby != null) {
					// The lobby receives the unstripped lastPath, not the trimmed one used only to
					// count parts.
					lobby.navigate(targetType, lastPath, password, App.getCPlayer().getCurrentMode());
				}
			}
		}, true, true);
	}

	/**
	 * With autoClose set, the last window is closed before the given callback runs. Each item
	 * fills a 52 px high row across the table.
	 */
	public Button addMenuItem(Table parentTable, String image, String text,
							  final Callback callback, final boolean autoClose) {
		Callback clickCallback = callback;
		if (autoClose) {
			clickCallback = new Callback() {
				@Override
				public void call() throws Exception {
					UI.closeLastWindow();
					callback.call();
				}
			};
		}
		VisImageButton button = App.createImageButton(App.getDrawable(image), 0xE0E1EEFF,
				App.getDrawable("btn_purple"), clickCallback);
		VisLabel label = new VisLabel(text, "b-medium");
		button.defaults().space(16);
		button.add(label).growX();
		parentTable.add(button).height(52).growX().row();
		return button;
	}

	public void fillMenuItem(Table table) {
		table.padBottom(80).defaults().space(16);

		final VisCheckBox soundButton = new VisCheckBox(App.getString("SETTING.SOUND_IN_GAME"));
		final VisCheckBox backgroundMusicButton = new VisCheckBox(App.getString("SETTING.BACKGROUND_MUSIC"));
		backgroundMusicButton.getLabelCell().padLeft(12);
		// iOS and HTML have no music manager, so the box stays unchecked and does nothing there.
		backgroundMusicButton.setChecked(App.instance.backgroundMusic != null && App.instance.backgroundMusic.isEnabled());
		App.addClickCallback(backgroundMusicButton, new Callback() {
			@Override
			public void call() {
				if (App.instance.backgroundMusic != null)
					App.instance.backgroundMusic.setEnabled(backgroundMusicButton.isChecked());
			}
		});
		soundButton.getLabelCell().padLeft(12);
		soundButton.setChecked(App.instance.sound.isEnabled());
		App.addClickCallback(soundButton, new Callback() {
			@Override
			public void call() {
				App.instance.sound.setEnabled(soundButton.isChecked());
			}
		});
		table.add(soundButton).left().height(52).expandX().row();
		table.add(backgroundMusicButton).left().height(52).expandX().row();
		// The screen is shared through Facebook, so it is offered only where the app has it.
		if (App.instance.getFacebookAuthenticator() != null)
			addMenuItem(table, "ic_facebook", App.getString("SHARE_SCREEN"), new ShareScreenCallback(), true);
	}

	/**
	 * The dialog fills its body through fillMenuItem, so subclasses that override it change this
	 * menu.
	 */
	public void showMenu() {
		AppDialog dialog = new AppDialog(App.getString("SETTING"), true, true, true) {
			@Override
			protected void createUI(Table ui) {
				this.getButtonsTable().pad(0);
				Place.this.fillMenuItem(ui);
				this.getTitleLabel().setColor(new Color(0xFEDE55FF));
			}
		};
		dialog.setSize(880f, 880f);
		App.showDialog(dialog);
	}

	/**
	 * The label sits 16 px from the left and 80 px below the top. It stays 5 s, fades over 0.5 s
	 * and removes itself, and it ignores touches so input reaches the widgets beneath.
	 */
	public void displayNotification(String text, final int duration) {
		if (ui == null) {
			return;
		}
		VisLabel label = new VisLabel(text);
		label.setPosition(0, 0, Align.topLeft);
		if (notificationContainer != null) {
			notificationContainer.remove();
		}
		notificationContainer = new Group();
		notificationContainer.addActor(label);
		notificationContainer.setPosition(16, App.clientHeight - 80);
		ui.addActor(notificationContainer);

		notificationContainer.addAction(Actions.sequence(
				Actions.delay(5f),
				Actions.alpha(0, 0.5f),
				Actions.removeActor()
		));

		notificationContainer.setTouchable(Touchable.disabled);
	}

	public void fillPlayerProfileContextButton(Group contextButton, long cplayerId, String displayName)
	{
	}

	public void inactivate()
	{
	}

	/**
	 * Coming back to this place reloads open dialogs and asks the server for the last path.
	 */
	public void reactivate()
	{
		reload();
	}

	public void pushHeadLine(String senderName, String text) {
		if (headline != null) {
			headline.pushLine(senderName, text);
		}
	}

	/**
	 * Null by default; createUI passes this to the guide callback.
	 */
	public String getGameName() {
		return null;
	}

	/**
	 * Each find method checks this place first, then its parents, and returns null when none
	 * matches.
	 */
	public Zone findZone() {
		Place p = this;
		while (p != null && p instanceof Zone == false) {
			p = p.getParent();
		}
		return (Zone)p;
	}

	public Room findRoom() {
		Place p = this;
		while (p != null && p instanceof Room == false) {
			p = p.getParent();
		}
		return (Room)p;
	}

	public AbstractGameTable findTable() {
		Place p = this;
		while (p != null && p instanceof AbstractGameTable == false) {
			p = p.getParent();
		}
		return (AbstractGameTable)p;
	}

	public Lobby findLobby() {
		Place p = this;
		while (p != null && p instanceof Lobby == false) {
			p = p.getParent();
		}
		return (Lobby)p;
	}

	/**
	 * An empty string means there is no zone above or at this place.
	 */
	public String getCurrentGameId() {
		Zone zone = findZone();
		return (zone == null) ? "" : zone.getId();
	}

	/**
	 * Builds the chain root-first and then drops the first skip entries: for lobby, zone, room and
	 * skip 1 the result is zone, room. A skip at or beyond the length gives an empty list.
	 */
	public List<Place> getPath(int skip) {
		List<Place> path = new LinkedList<Place>();
		Place place = this;
		while (place != null) {
			path.add(0, place);
			place = place.getParent();
		}
		List<Place> trimmedPath = new LinkedList<Place>();
		for (int i = skip; i < path.size(); i++) {
			trimmedPath.add(path.get(i));
		}
		return trimmedPath;
	}

	/**
	 * Joins the ids of getPath with dots, e.g. "z1.r1"; an empty path gives "".
	 */
	public String getPathAsString(int skip) {
		List<Place> path = getPath(skip);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(path.get(i).getId());
		}
		return sb.toString();
	}
}
