/*
 * A modal dialog for searching players by name and picking one; the choice goes to argCallback,
 * and the remove button sends null. Pages come from "PLAYER.LIST" requests carrying the keyword, a
 * start index and the bytes 15 and 1. A reply for start 1 or below replaces the grid, and other
 * replies append to it; each reply then stores the next start index and whether the list is
 * finished. Scrolling to the bottom asks for the next page, and a search or a focus loss restarts
 * from 1. playerButtons mirrors the grid order so resize can rebuild the rows.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.LinkedList;
import java.util.List;

public class PlayerListDialog extends AppDialog {
    /**
     * Set from each reply. It stops scroll-triggered loads, but not keyword searches, whose
     * replies recompute it.
     */
    private boolean fullyLoaded = false;
    private List<Button> playerButtons = new LinkedList<>();
    private VisTable playerTable = new VisTable();
    private ScrollPane scrollPane = new VisScrollPane(this.playerTable);
    /**
     * focusLost cannot throw checked exceptions, so errors go to App.handleException. A focus loss
     * together with the search button can send two start-1 requests; both replies clear and
     * refill, because the duplicate check only covers start > 1.
     */
    private VisTextField keywordInput = new VisTextField() {
        @Override
        public void focusLost() {
            super.focusLost();
            try { changeKeyword(); } catch (Exception e) { App.handleException(e); }
        }
    };
    private Button searchButton = UI.createCirclePurpleButton("ic_search", new Callback() {
        @Override
        public void call() throws Exception {
            changeKeyword();
        }
    });
    /**
     * The callback receives null here, so callers must accept a null player.
     */
    private Button cancelButton = UI.createTextButton(App.getString("REMOVE_SELECTION"), "btn_red", new Callback() {
        @Override
        public void call() throws Exception {
            argCallback.call(null);
            hide();
        }
    });
    private String keyword;
    private ArgCallback<PlayerData> argCallback;
    /**
     * The server-supplied start of the next page; it is 0 until the first reply.
     */
    private short nextIndex;

    public PlayerListDialog(ArgCallback<PlayerData> argCallback) {
        this(App.getString("PLAYER_LIST"), argCallback);
    }

    public PlayerListDialog(String title, ArgCallback<PlayerData> argCallback) {
        super(title, true);
        this.argCallback = argCallback;
        Table ct = this.getContentTable();
        ct.pad(0);
        ct.defaults().space(0);
        this.getButtonsTable().pad(0);
    }

    @Override
    protected void createUI(Table content) {
        boolean landscapeMode = App.landscapeMode;

        // input
        this.keywordInput.setMessageText(App.getString("ENTER_FULL_NAME"));

        Table inputTable = new Table().pad(16).background(((NinePatchDrawable)App.getDrawable("white")).tint(new Color(0x43a6ac33)));
        inputTable.defaults().space(16);
        // The field is 120 wide in landscape and 72 in portrait.
        inputTable.add(this.keywordInput).size((landscapeMode ? 1f : .6f) * 120, 61);
        inputTable.add(this.searchButton).size(61);
        inputTable.add().growX();
        inputTable.add(this.cancelButton).width(128).height(61);
        content.add(inputTable).padTop(16).padBottom(8).growX().row();

        // Runs for every event that reaches the pane, so resting at the bottom (percent 1) can
        // request the same page several times; the reply check drops the extras. Returning false
        // leaves the event unhandled for other listeners.
        this.scrollPane.addListener(new EventListener() {
            @Override
            public boolean handle(Event event) {
                if(scrollPane.getScrollPercentY() == 1) {
                    try {
                        loadMorePlayerByDragging();
                    } catch (Exception e) {
                        App.handleException(e);
                    }
                }
                return false;
            }
        });

        int numberOfColumn = getColCount();
        float playerButWidth = getPlayerWidth();
        // Width is columns × button width plus 8 px gaps: 4 × 196 + 3 × 8 = 808 in landscape, and
        // 3 × 176 + 2 × 8 = 544 in portrait.
        content.add(this.scrollPane).pad(8)
                .size(numberOfColumn * playerButWidth + (numberOfColumn - 1) * 8, landscapeMode ? App.clientHeight - 64 - playerButWidth : 640);

        this.playerTable.align(Align.topLeft).defaults().space(8);
    }

    @Override
    public void resize(boolean recreate) {
        super.resize(recreate);
        // Rebuilds from a copy because addPlayerButton adds to playerButtons again; clearing first
        // keeps the count used for row breaks in step with the new column count.
        List<Button> shownButtons = new LinkedList<>(playerButtons);
        playerButtons.clear();
        this.playerTable.clearChildren();
        for (Button playerButton : shownButtons) {
            addPlayerButton(playerButton);
        }
        this.playerTable.layout();
        this.scrollPane.layout();
    }

    public void loadMorePlayerByDragging() throws Exception {
        if (this.fullyLoaded) return;
        loadData(this.nextIndex);
    }

    public void changeKeyword() throws Exception {
        this.keyword = this.keywordInput.getText();
        // Start 1 makes the reply replace the current grid.
        loadData((short)1);
    }

    public void loadData(final short start) throws Exception {
        boolean landscapeMode = App.landscapeMode;

        OutboundMessage out = new OutboundMessage("PLAYER.LIST");
        out.writeString(this.keyword);
        out.writeShort(start);
        out.writeByte((byte)15);
        out.writeByte((byte)1);

        App.send(out, new ResponseProcessor() {
            @Override
            public void process(InboundMessage in) throws Exception {
                // A page asked for again before the first reply was handled comes twice; once
                // one has moved nextIndex on, the other is dropped.
                if (start > 1 && start != nextIndex) {
                    return;
                }
                // clear old player list if start index <= 1
                if(start <= 1) {
                    playerButtons.clear();
                    playerTable.clearChildren();
                }

                // Fields must be read in exactly this order and count to stay in step with the
                // reply stream.
                byte numberOfPlayer = in.readByte();

                for (int i = 0; i < numberOfPlayer; i++) {
                    final long playerId = in.readLong();
                    final String fullName = in.readString();
                    byte gender = in.readByte();
                    short builtinIndex = in.readShort();
                    String avatar = in.readAscii();
                    long chipBalance = in.readLong();
                    long starBalance = in.readLong();
                    boolean isOwner = in.readByte() == 1;

                    avatar = Player.determineAvatar(avatar, builtinIndex);

                    boolean isMale = gender == 1;
                    // The button shows all the player data, but a click passes on only the id and
                    // the name.
                    final Button btnPlayer = UI.createPlayerButton(new PlayerData(playerId, fullName, isMale, avatar, chipBalance, starBalance, isOwner), "btn_player");
                    UI.addClickCallback(btnPlayer, new Callback() {
                        @Override
                        public void call() throws Exception {
                            argCallback.call(new PlayerData(playerId, fullName));
                            hide();
                        }
                    });
                    addPlayerButton(btnPlayer);
                }

                // This short is read and discarded so that nextIndex is read from the right place.
                in.readShort();
                nextIndex = in.readShort();
                // A negative next index or one above 50 ends loading; for example, 61 marks the
                // list full, while 16 does not.
                fullyLoaded = nextIndex < 0 || nextIndex > 50;
            }
        }, true, true);
    }

    private int getColCount() {
        return App.landscapeMode ? 4 : 3;
    }

    private float getPlayerWidth() {
        return App.landscapeMode ? 196f : 176f;
    }

    public void addPlayerButton(Button playerButton) {
        this.playerButtons.add(playerButton);
        // Rows break after every column-count-th button, for example after buttons 4, 8 and so on
        // in landscape.
        this.playerTable.add(playerButton).width(getPlayerWidth());

        // if layout = ColCount, at the end of row, then jump to next row
        if (this.playerButtons.size() % getColCount() == 0) playerTable.row();
    }
}
