/*
 * Chat panel that slides in over the screen. changeChannel subscribes with CHAT.SUBS, and the
 * reply leads to selectChannel, which clears the lines and requests history with CHAT.LOAD in
 * pages of 15. Scrolling past the top asks for older pages until a short page arrives or 128 lines
 * are shown. Text in the field goes out when the field loses focus or send is pressed: it is shown
 * as a local line, then sent with CHAT.SEND unless the channel is negative. A nearly transparent
 * full-screen image behind the panel hides it when tapped.
 */
package com.tellelor.game.ui;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTextField;

public class ChatBox extends Table implements AppResizeAware, Callback {

    public static byte CHANNEL_GROUP = 0;

    public static byte CHANNEL_TABLE = 4;

    /**
     * Cap on shown lines. addLine drops the oldest lines before adding, and loadMoreMessage stops
     * paging at this count, which also keeps the skip within one byte.
     */
    public static int MAX_LINE_COUNT = 128;

    public ScrollPane scrollPane;

    public VerticalGroup contentTable = new VerticalGroup();

    /**
     * Presses run this box's call method, the same path as leaving the text field.
     */
    public Button sendButton = UI.createImageButton("ic_send", this);

    public VisTextField textField;

    /**
     * -1 (local, as a negative channel is) until the first subscription is acknowledged, so that
     * selecting any channel, the group channel 0 included, loads its history.
     */
    public byte currentChannelType = -1;

    /**
     * Covers the whole client area behind the panel; tapping it hides the box.
     */
    public VisImage bg;

    private boolean fullyLoaded = false;

    /**
     * The skip of the last page prepended. A page asked for again before the first reply was
     * handled comes back with the same skip and is not prepended twice.
     */
    private int loadedSkip = -1;

    public Callback lineAddedCallback;

    private static final String debugSyntax = "debug#";
    
    public static final String emoticonSyntax = "emoticon#";

    {
        scrollPane = new VisScrollPane(contentTable) {
            @Override
            public void act(float delta) {
                super.act(delta);

                // load older messages when the user scrolls past the top
                if ((isPanning() || isDragging() || isFlinging()) && getScrollY() <= 0) {
                    // This runs every frame while the user drags at the top, so several requests
                    // for the same page can go out; loadedSkip drops the repeated replies.
                    if (fullyLoaded == false) {
                    	try {
                    		loadMoreMessage((byte) 15);
                    	} catch (Exception ex) {
                    		App.handleException(ex);
                    	} 
                    }
                }
            }
        };
    }

    public ChatBox(byte channelType) throws Exception {
        createUI();
        changeChannel(channelType);
    }

    public void createUI() {
        // The default skin style is copied so the tint and the wider right edge affect only this
        // field.
        VisTextField.VisTextFieldStyle textFieldStyle = new VisTextField.VisTextFieldStyle(VisUI.getSkin().get("default", VisTextField.VisTextFieldStyle.class));
        textFieldStyle.background = ((NinePatchDrawable) textFieldStyle.background).tint(Color.WHITE);
        // The 72 px right margin keeps typed text clear of the 64 px send button drawn over the
        // field.
        textFieldStyle.background.setRightWidth(72);
        textField = new VisTextField("", textFieldStyle){
        	@Override
        	public void focusLost() {
        		super.focusLost();
        		try {
					call();
				} catch (Exception e) {
					App.handleException(e);
				}
        	}
        };
        sendButton.setSize(64, 64);
        NinePatchDrawable bgDrawable = (NinePatchDrawable) App.getDrawable("rect");
        setBackground(bgDrawable.tint(new Color(0x0F3129E5)));
        pad(12);
        defaults().space(12);
        contentTable.space(4).grow().left();
        add(scrollPane).grow().row();
        add(textField).height(61).growX();
        // Added outside the table layout, so sizeChanged places it by hand.
        addActor(sendButton);
        bg = new VisImage(bgDrawable.tint(new Color(0, 0, 0, 0.001f)));
        UI.addClickCallback(bg, new Callback() {

            @Override
            public void call() {
                hide();
            }
        });
    }

    protected void sizeChanged() {
        super.sizeChanged();
        // The button's right edge sits 20 px (12 pad plus 8) in from the box's edge. The y of 42
        // is about the middle of the 61 px field resting on the 12 px bottom pad (12 + 30.5).
        sendButton.setPosition(getWidth() - 12 - 8, 42, Align.right);
    }

    public VisLabel addLine(long senderId, String senderName, String message, boolean first, boolean dialog) throws Exception {
        // Trimming before the add leaves at most MAX_LINE_COUNT lines afterwards.
        while (contentTable.getChildren().size >= MAX_LINE_COUNT) {
            Actor actor = contentTable.getChildren().get(0);
            actor.remove();
        }
        String playerName = "";
        if (senderId == App.getCPlayer().getId()) {
            playerName = "[#80E9F6ff]" + senderName + "[]";
        } else {
            playerName = "[#E9F680ff]" + senderName + "[]";
        }
        VisLabel label = new VisLabel(playerName + ": " + message, "m-medium");
        label.setWrap(true);
        // first prepends the line, which history loading uses; otherwise the line goes at the
        // bottom.
        if (first) {
            contentTable.addActorAt(0, label);
        } else {
            contentTable.addActor(label);
        }
        label.addAction(Actions.repeat(3, Actions.sequence(Actions.alpha(0.5f, 0.3f), Actions.alpha(1, 0.3f))));
        // For lines the user just wrote, layout is forced so the label has its final position
        // before scrolling to it.
        if (dialog) {
            contentTable.layout();
            scrollPane.layout();
            scrollPane.scrollTo(label.getX(), label.getY(), label.getWidth(), label.getHeight());
        }
        if (lineAddedCallback != null) {
            lineAddedCallback.call();
        }
        return label;
    }

    public static byte CHANNEL_WORLD = 1;

    public static byte CHANNEL_ROOM = 2;

    public void changeChannel(final byte type) throws Exception {
        // A negative channel is local only, so nothing is subscribed or loaded.
        if (type < 0) {
            currentChannelType = type;
            return;
        }
        OutboundMessage out = new OutboundMessage("CHAT.SUBS");
        out.writeByte(type);
        App.send(out, new ResponseProcessor() {

            @Override
            public void process(InboundMessage in) throws Exception {
                selectChannel(type);
            }
        }, true, true);
    }

    public void selectChannel(byte type) throws Exception {
        if (currentChannelType == type) {
            return;
        }
        // Paging restarts for the new channel. A loadedSkip of -1 never equals a real skip, so the
        // first reply is handled.
        fullyLoaded = false;
        loadedSkip = -1;
        currentChannelType = type;
        // Lines pushed on channels numbered 100 and above come straight to this box, not through
        // the current place.
        if (type >= 100) {
            App.instance.ws.registerChatBox(type, this);
        }
        contentTable.clearChildren();
        loadMoreMessage((byte) 15);
    }

    public void loadMoreMessage(final byte limit) 
            throws Exception {
        final byte channel = currentChannelType;
        // The skip is the number of lines already shown, so each page continues where the previous
        // one ended.
        final int skip = contentTable.getChildren().size;
        // At 128 lines no more pages are requested, which keeps the skip written below within
        // 0..127.
        if (skip >= MAX_LINE_COUNT) {
            fullyLoaded = true;
            return;
        }
        OutboundMessage out = new OutboundMessage("CHAT.LOAD");
        out.writeByte(channel);
        out.writeByte((byte) skip);
        out.writeByte(limit);
        App.send(out, new ResponseProcessor(){
            @Override
            public void process(InboundMessage in) throws Exception {
                if (skip == loadedSkip) {
                    return;
                }
                loadedSkip = skip;
                float height = contentTable.getHeight();
                byte entries = in.readByte();
                // A page shorter than the limit means no older messages remain.
                if (entries < limit) {
                    fullyLoaded = true;
                }
                for (byte i = 0; i < entries; i++) {
                    long playerId = in.readLong();
                    String playerName = in.readString();
                    String message = in.readString();
                    // Each line goes to the top, so the entry read last ends up uppermost.
                    addLine(playerId, playerName, message, true, false);
                }
                contentTable.layout();
                scrollPane.layout();
                float newHeight = contentTable.getHeight();
                // The first page scrolls to the bottom, since setScrollY clamps to the maximum.
                // Later pages shift by the height added, less half the pane, to keep earlier lines
                // near view. Example: old height 800, new 1100 and a 400 px pane give 300 - 200 =
                // 100.
                if (skip == 0) {
                    scrollPane.setScrollY(newHeight);
                } else {
                    scrollPane.setScrollY(newHeight - height - scrollPane.getHeight() / 2);
                }
                scrollPane.updateVisualScroll();
            }
        }, true, true);
    }

    public void sendMessage(String message) throws Exception {
        if (message == null || message.isEmpty()) {
            return;
        } else if (message.startsWith(debugSyntax)) {
       	 	UI.currentPlace.processDebugCommand(message.substring(debugSyntax.length()));
        	return;
        }
        OutboundMessage out = new OutboundMessage("CHAT.SEND");
        out.writeString(message);
        out.writeByte(currentChannelType);
        App.send(out, null, true, false);
        onMessageSent();
    }

    protected void onMessageSent() {
        textField.setText("");
    }

    public void resize(boolean recreate) {
    	// Landscape gives a 400 px wide full-height column, portrait a full-width strip 400 px
    	// tall. Either way the bottom-right corner sits at the screen's bottom-right.
    	if (App.landscapeMode) {
    		setSize(400, App.clientHeight);
    	} else {
    		setSize(App.clientWidth, 400);
    	}
        layout();
        setPosition(App.clientWidth, 0, Align.bottomRight);
        bg.setSize(App.clientWidth, App.clientHeight);
        bg.setPosition(0, 0);
    }

    public void show() {
        resize(true);
        App.getStage().addActor(bg);
        App.getStage().addActor(this);
        if (App.landscapeMode) {
        	// Slides in over 0.5 s from just off the right edge in landscape, or from below the
        	// screen in portrait.
        	addAction(Actions.sequence(moveTo(App.clientWidth, 0), moveTo(App.clientWidth - getWidth(), 0, 0.5f, Interpolation.sineIn)));
        } else {
        	addAction(Actions.sequence(moveTo(0, -getHeight()), moveTo(0, 0, 0.5f, Interpolation.sineIn)));
        }
    }

    public void hide() {
        // The backdrop goes at once; the panel slides out and then removes itself.
        bg.remove();
        if (App.landscapeMode) {
        	addAction(Actions.sequence(moveTo(App.clientWidth - getWidth(), 0), moveTo(App.clientWidth, 0, 0.5f, Interpolation.sineIn), Actions.removeActor()));
        } else {
        	addAction(Actions.sequence(moveTo(0, 0), moveTo(0, -getHeight(), 0.5f, Interpolation.sineIn), Actions.removeActor()));
        }
    }

    @Override
    public void call() throws Exception {
        // Leaving an empty field, or tapping send after the field already sent its text on
        // blur, adds no line.
        if (textField.getText().isEmpty()) {
            return;
        }
        CPlayer player = App.getCPlayer();
        if (currentChannelType < 0) {
            addLine(player.getId(), player.getFullName(), textField.getText(), false, true);
        } else {
            addLine(player.getId(), player.getFullName(), textField.getText(), false, true);
            sendMessage(textField.getText());
        }
        onMessageSent();
    }

    public void closeChannel() {
        try {
            // If sending the unsubscribe fails, the error is reported and the pushed-line
            // registration below is still removed.
            OutboundMessage out = new OutboundMessage("CHAT.UNSUBS");
            out.writeByte(currentChannelType);
            App.send(out, new DefaultResponseHandler(), true, true);
        } catch (Exception ex) {
            App.handleException(ex);
        }
        // Channels numbered 100 and above stop getting pushed lines.
        if (currentChannelType >= 100) {
            App.instance.ws.unregisterChatBox(currentChannelType);
        }
    }
    
}
